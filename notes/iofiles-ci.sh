# iofiles: no service to install or start (files go through the Hadoop API to the local file system).
# The metrics, merge-metadata and ProductAttributeValues tests write under /data and /AnalysisExports, so the user running the tests must be able to create them.
