# Services for the JDBC tests (and, from issue 5, HBase): .ci/run calls this before mvn -B test.
bash .ci/services.sh
