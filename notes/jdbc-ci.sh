# Services for the JDBC and HBase tests (.ci/services.sh: PostgreSQL and MariaDB from Debian packages,
# test database and user, then .ci/hbase.sh start). .ci/run holds these two lines before mvn -B test:
trap "bash .ci/hbase.sh stop" EXIT
bash .ci/services.sh
