/*
 * Central store of the fixed strings and the one schema shared by the ETL jobs: Spark SQL config
 * keys and a partition count, absolute storage paths for processed, raw and metadata datasets,
 * column-name constants grouped by source in nested objects, date-time patterns, and regular
 * expressions for text checks and cleanup. Nearly every value is a literal, but two are read from
 * the running Spark session's configuration when the object is first initialised, so touching
 * Constants requires SparkConfig to be able to hand back a session. The column-name objects hold
 * several aliases that share one string, and some constant names do not match their values, so
 * pick a constant by the string it holds.
 */
package ai.couture.obelisk.commons

import ai.couture.obelisk.commons.io.SparkConfig
import org.apache.spark.sql.types._

/**
 * Top-level vals run in textual order on first access to this object, including the session
 * lookups further down; each nested object is a separate singleton that is initialised on its own
 * first use and holds only literals or values derived inside it.
 */
object Constants {
  val APPLICATION_NAME = "ClickStreamETL"
  /**
   * These three are configuration key names, not settings; NUMBER_OF_PARTITIONS is the key string,
   * while the count itself lives in NUM_PARTITIONS below.
   */
  val SPARK_CASE_SENSITIVE = "spark.sql.caseSensitive"
  val NUMBER_OF_PARTITIONS = "spark.sql.shuffle.partitions"
  val NUMBER_OF_PARTITIONS_MIN = "spark.sql.shuffle.minPartitions"
  /**
   * A plain Int, unlike the String keys above, so it must be converted or passed to a numeric
   * overload when set on a Spark conf.
   */
  val NUM_PARTITIONS = 210
  val mySQLJdbcConnectionString = "jdbc:mysql://203.0.113.10:3305?user=example_user&password=<PASSWORD>"
  /**
   * Held as the String "4", not an Int, so any numeric use needs toInt first.
   */
  val HBASE_NEW_TABLE_REPLICATION_FACTOR = "4"
  val CONNECTIVITY_TEST_FILE_PATH = "/data/ecomm/shop/ConnectionCheck"

  //Path for processed metrics
  val METRICS_FILE_PATH = "/data/ecomm/shop/etl/metrics"
  val METRICS_FILE_TO_BE_SENT_PATH = "/data/ecomm/shop/etl/metricsFileToBeSent"
  val DAG_RUNS_INFO_PATH = "/data/ecomm/shop/etl/DAGRunsInfo"
  /**
   * Seven names in a fixed order; code that builds or selects metrics rows by this list depends on
   * that order.
   */
  val METRICS_COLUMNS_LIST = List("TaskName", "FilePath", "DagId", "RowsCount", "Date", "RunNumber", "TableName")
  /**
   * Declares only the first five names of METRICS_COLUMNS_LIST, in the same order, all as
   * non-nullable strings, so RowsCount and Date are kept as text, not as a number and a date.
   */
  val METRICS_SCHEMA = StructType(List(
    StructField("TaskName", StringType, nullable = false),
    StructField("FilePath", StringType, nullable = false),
    StructField("DagId", StringType, nullable = false),
    StructField("RowsCount", StringType, nullable = false),
    StructField("Date", StringType, nullable = false)
  ))

  //Path for Key Attributes
  val KEY_ATTRIBUTES_PATH = "/data/ecomm/shop/metadata/keyAttributes.csv"
  val PROCESSED_WISHLIST_PATH = "/data/ecomm/shop/processed/processedWishlist"

  val DB_PRODUCT_INTERACTIONS_PATH = "/data/ecomm/shop/processed/interactionsDB"
  val PRODUCTS_INTERACTIONS_PATH = "/data/ecomm/shop/processed/ProductInteraction"
  val NON_PRODUCTS_INTERACTIONS_PATH = "/data/ecomm/shop/processed/NonProductInteraction"
  val BIASED_PRODUCT_INTERACTION_METRICS_PATH = "/data/ecomm/shop/processed/biasedProductInteractionsMetricsPerDay"
  val PRODUCT_INTERACTION_METRICS_PATH = "/data/ecomm/shop/processed/productInteractionsMetricsPerDay"
  val PRODUCT_WEIGHTED_DISCOUNT_PATH = "/data/ecomm/shop/processed/ProductWeightedDiscountPerDay"
  val DAILY_COMBINED_METRICS_PATH = "/data/ecomm/shop/processed/dailyCombinedMetrics"
  val COLUMN_MAPPER_PATH = "/data/ecomm/shop/metadata/ColumnMapper"
  val PRODUCTS_PATH = "/data/ecomm/shop/processed/productAttributes"
  val PRODUCTS_LEGOS_PATH = "/data/ecomm/shop/processed/productAttributesLegosFNL"
  val PRODUCT_OPTION_MAPPER_PATH = "/data/ecomm/shop/processed/productoptionmapper"
  val PRODUCT_OPTION_MAPPER_LEGOS_PATH = "/data/ecomm/shop/processed/productoptionmapperLegosFNL"
  /**
   * The value ends in BrickSimilarityFeatures.csv, which does not echo the constant's name; paths
   * ending in .csv under metadata sit beside extension-less processed paths, so readers must pick
   * the matching format.
   */
  val BRICK_VALID_ATTRIBUTES_PATH = "/data/ecomm/shop/metadata/BrickSimilarityFeatures.csv"
  val ORDINAL_ATTRIBUTES_PATH = "/data/ecomm/shop/metadata/OrdinalAttributes.csv"
  val PIVOTED_PROD_TABLE_PATH = "/data/ecomm/shop/processed/PivotedProdTable"
  val PIVOTED_PROD_TABLE_LEGOS_PATH = "/data/ecomm/shop/processed/PivotedProdTableLegos"

  val UPI_PATH = "/data/ecomm/shop/processed/ProspectProductInteractions"
  val GARAWDATA_PATH = "/data/ecomm/shop/raw/ga/GaVisibilityItem"
  val PROCESSED_GA_DATA = "/data/ecomm/shop/processed/ProcessedGAData"
  val PROCESSED_GA_DATA_SKU_LEVEL = "/data/ecomm/shop/processed/ProcessedGADataSKULevel"
  val GA_USER_CLICK_DATA = "/data/ecomm/shop/processed/GaProspectClickData"
  val GA_COHORT_VISIBILITY_LEGOS = "/data/ecomm/shop/processed/GaCohortVisibilityLegosFNL"
  val GA_PRODUCT_COHORT_VISIBILITY_LEGOS = "/data/ecomm/shop/processed/GaProductCohortVisibilityLegosFNL"

  val GREG_TO_BS_MAPPER = "/data/ecomm/shop/metadata/GeorgianToBikramSambatDateMapper.csv"
  val PRODUCTS_SKU_ORDER_PATH = "/data/ecomm/shop/processed/productSKUOrders"
  val BRICK_BRAND_PIVOTAL_SIZES_PATH = "/data/ecomm/shop/processed/brickBrandPivotalSizes"
  val BRICK_PRODUCT_PIVOTAL_SIZES_PATH = "/data/ecomm/shop/processed/brickProductPivotalSizes"
  val PRODUCTS_INVENTORY_STATUS_PATH = "/data/ecomm/shop/processed/productInventoryStatus"
  val INVENTORY_HISTORY_PATH = "/data/ecomm/shop/processed/Inventoryhistory"
  val INVENTORY_HISTORY_LEGOS_PATH = "/data/ecomm/shop/processed/InventoryhistoryLegos"
  val LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH = "/data/ecomm/shop/processed/LiveProductsInventoryHistoryLegos"
  val ARTICLE_HIERARCHY = "/data/ecomm/shop/processed/ArticleHierarchy"
  val PRODUCTS_TITLE_PHRASES_PATH = "/data/ecomm/shop/metadata/ProductTitlePhrases.csv"
  val PRODUCTS_PRICE_ROWS_PATH = "/data/ecomm/shop/processed/productPriceRows"
  val PRICE_BUCKET_DEFINITION_PATH = "/data/ecomm/shop/processed/priceBucketDefinition"
  val MRP_BUCKET_DEFINITION_PATH = "/data/ecomm/shop/processed/mrpBucketDefinition"
  val PRODUCTS_IMAGE_URLS_PATH = "/data/ecomm/shop/processed/productImageURLs"
  val PRODUCTS_IMAGE_URLS_LEGOS_PATH = "/data/ecomm/shop/processed/productImageURLsLegos"
  val ORDERS_LEGOS_PATH = "/data/ecomm/shop/processed/ordersLegos"
  val BRICK_DETAILS_PATH = "/data/ecomm/shop/metadata/BrickDetails"
  val BRICK_DETAILS_LEGOS_PATH = "/data/ecomm/shop/metadata/BrickDetailsLegos"
  val COLOR_STANDARDIZE_MAPPER_PATH = "/data/ecomm/shop/metadata/ColorsCIELAB.csv"
  val PLUS_SIZE_DETAILS_PATH = "/data/ecomm/shop/metadata/PlusSizeDetails.csv"
  val SIMILAR_ITEMS_ENSEMBLE_PATH = "/data/ecomm/shop/processed/SimilarItemsEnsemble"
  /**
   * Lives under metadata rather than processed, unlike the metrics outputs it sits next to.
   */
  val PRODUCT_INTERACTIONS_METRICS_RUN_HISTORY_PATH = "/data/ecomm/shop/metadata/biasedProdDailyInteractionMetrics_RunHistory"
  val PRODUCT_SALES_TRENDINESS_PATH = "/data/ecomm/shop/processed/productSalesTrendiness"
  val ATTRIBUTES_SALES_TRENDINESS_PATH = "/data/ecomm/shop/processed/attributeSalesTrendiness"

  val PRODUCT_SIZE_ADJUSTMENT_PATH = "/data/ecomm/shop/processed/ProductWithSizeAdjustmentByProduct"
  val PRODUCT_SIZE_ADJUSTMENT_PATH_WITH_STOCKS = "/data/ecomm/shop/processed/ProductWithSizeAdjustmentWithStocksByProduct"
  val USER_MASTER_PATH = "/data/ecomm/shop/processed/prospectsDB"
  val USER_INFO_PATH = "/data/ecomm/shop/processed/prospectInfo"

  //Hbase Constants
  val HBASE_LOAD_NAMESPACE = SparkConfig.getSparkSession.conf.get("spark.hbase.load.namespace", "FNL")

  /**
   * Both this value and HBASE_LOAD_NAMESPACE above call SparkConfig.getSparkSession while
   * Constants initialises and read a conf key, falling back to "FNL" or "ignite-conf.xml" when the
   * key is unset; they are read once, so changing the key later in the same JVM is not seen.
   */
  val IGNITE_CONFIG_FILENAME = SparkConfig.getSparkSession.conf.get("spark.ignite.conf.filename","ignite-conf.xml")

  /**
   * A bare lowercase name rather than a path, unlike the surrounding path constants.
   */
  val UserClusterMapping = "prospectclustermapping"
  val GA_SUFFIX = "GA"

  /**
   * Date-time patterns in java.time / SimpleDateFormat letter syntax: MM is month, mm minute and
   * HH a 0-23 hour.
   */
  object DateTimeFormats {

    /**
     * DAY_FORMAT gives 8 digits and DAY_HOUR_FORMAT 10, both zero-padded with the year first, so
     * sorting them as strings also sorts them in time order.
     */
    val DAY_FORMAT = "yyyyMMdd"
    val DAY_HOUR_FORMAT = "yyyyMMddHH"
    /**
     * Differs from FULL_DATE only in the separator between date and time (a colon here, a space
     * there), so a string written with one does not parse with the other.
     */
    val DAY_TIME_FORMAT = "yyyy-MM-dd:HH:mm:ss"
    val FULL_DATE = "yyyy-MM-dd HH:mm:ss"

  }

  /**
   * Both directories end in a slash, so a file or job name can be appended directly with string
   * concatenation.
   */
  object SPARK_CONFIG {

    val CHECKPOINTS_DIRECTORY = "/tmp/checkpoints/"
    val ARCHIVE_DIRECTORY = "/tmp/archivedata/"

  }

  /**
   * Column names for banner data, all lowercase with underscores.
   */
  object BANNER_COL_NAMES {

    val TRANS_DATE = "trans_date"
    val BANNER_NAME = "banner_name"
    val BANNER_META_NAME = "banner_meta_name"
    val SCREEN_NAME = "screen_name"
    val BANNER_VIEWS = "banner_views"
    val BANNER_CLICKS = "banner_clicks"
    val BANNER_CTR = "banner_ctr"
    val BUYER_VIEWS = "buyer_views"
    val BUYER_CLICKS = "buyer_clicks"
    /**
     * Same string as STANDARD_COL_NAMES.REVENUE, so frames using both name sets collide on this
     * column.
     */
    val BANNER_REVENUE = "revenue"
    /**
     * The names and values cross over: BANNER_ID holds "bannerid" and BANNERID holds "banner_id",
     * so choose by value.
     */
    val BANNER_ID = "bannerid"
    val BANNERID = "banner_id"
    val BANNER_URL = "banner_url"
    val COMPONENT_ID = "component_id"
    val HOTSPOT_ID = "hotspot_id"
    val HOTSPOT_URL = "hotspot_url"
    val CATEGORY_ID = "category_id"
    val CATEGORY_CODE = "category_code"
    val COMPONENT_NAME = "component_name"
    val LOCATION_ID = "location_id"
    val BANNER_RANK = "banner_rank"

  }

  /**
   * Mostly camelCase names; with spark.sql.caseSensitive off, Spark resolves "sessionId" and
   * STANDARD_COL_NAMES.SESSIONID's "sessionid" to the same column, and with it on they are
   * distinct.
   */
  object GA_COL_NAMES {

    val SESSION_ID = "sessionId"
    val SCREEN_NAME = "screenName"
    val META_NAME = "metaName"
    val PROMO_NAME = "promoName"
    val PROMO_ID = "promoId"
    val PROMO_POSITION = "promoPosition"
    val CUSTOM_DIMENSIONS = "customDimensions"
    val HITS = "hits"
    val FULL_VISITOR_ID = "fullVisitorId"
    val VISIT_ID = "visitId"
    val VISIT_START_TIME = "visitStartTime"
    val PROMO_IS_VIEW = "promoIsView"
    val PROMO_IS_CLICK = "promoIsClick"
    val PAGE_PATH = "pagePath"
    val PROMO_VIEWS = "promoViews"
    val PROMO_CLICKS = "promoClicks"
    val PROMO_CTR = "promoCTR"
    /**
     * These three are lowercase, unlike the camelCase names above them.
     */
    val EVENT_ACTION = "eventaction"
    val IS_IMPRESSION = "isimpression"
    val IS_CLICK = "isclick"
    val CUSTOMER_COHORT = "customer_cohort"

  }

  /**
   * Shared lowercase column names used across the pipeline, plus derived suffix variants and a few
   * mixed-case output names.
   */
  object STANDARD_COL_NAMES {

    val USERID = "userid"
    val ENCRYPTEDID = "encryptedid"
    val SESSIONID = "sessionid"
    val TIMESTAMP = "timestamp"
    val DEVICEID = "deviceid"
    /**
     * Same string as CHANNEL further down; the two are interchangeable.
     */
    val CHANNEL_TYPE = "channel"
    /**
     * Same string as CLEVERTAPID further down.
     */
    val CLID = "clevertapid"
    val PRODUCTID = "productid"
    val ADID = "adid"
    val UDID = "udid"
    val BROWSERID = "browserid"
    val FEATURES = "features"
    val MERGEDSESSIONID = "mergedsessionid"
    val SIMILARPRODUCTID = "similarproductid"
    val EVENT = "event"
    val DATE = "date"
    val SOURCE = "source"
    val INTERACTION_CODE = "interactionCode"
    /**
     * Derived names such as USERID_T = "userid_t" and USERID_T2 = "userid_t2"; they read vals
     * declared above them, and because object vals initialise in order, moving one above its base
     * would make it "null_t".
     */
    val USERID_T = USERID + "_t"
    val SESSIONID_T = SESSIONID + "_t"
    val TIMESTAMP_T = TIMESTAMP + "_t"
    val DEVICEID_T = DEVICEID + "_t"
    val CLID_T = CLID + "_t"
    val PRODUCTID_T = PRODUCTID + "_t"
    val USERID_T2 = USERID + "_t2"
    val SESSIONID_T2 = SESSIONID + "_t2"
    val TIMESTAMP_T2 = TIMESTAMP + "_t2"
    val DEVICEID_T2 = DEVICEID + "_t2"
    val CLID_T2 = CLID + "_t2"
    val PRODUCTID_T2 = PRODUCTID + "_t2"
    val BRICKID = "brickid"
    /**
     * Same string as MERGEDSESSIONID above.
     */
    val mergedSessionID = "mergedsessionid"
    val userSessionID = "usersessionid"
    val L1CODE = "l1code"
    val L1NAME = "l1name"
    val L2CODE = "l2code"
    val L2NAME = "l2name"
    val INTERACTIONTYPE = "interactiontype"
    val BRICKNAME = "brickname"
    val CLUSTERID = "clusterid"
    val CATEGORICAL = "categorical"
    val ORDINAL = "ordinal"
    val BRICKSIZE = "bricksize"
    val ORDERID = "orderid"
    val INTERACTIONID = "interactionid"
    val QUANTITY = "quantity"
    val ATTRIBUTE_NAME = "attributename"
    val ATTRIBUTE_VALUE = "attributevalue"
    val CLEVERTAPID = "clevertapid"
    val PDPVIEWCOUNT = "pdpviewcount"
    val CLOSETCOUNT = "addtoclosetcount"
    val BAGCOUNT = "addtobagcount"
    val CHECKOUTCOUNT = "checkoutcount"
    val WISHLISTCOUNT = "wishlistcount"
    val ATTRIBUTE_VALUE_INSCORE = "attrvalueinteractionscore"
    val BRICKSET = "brickset"
    val USERSCOUNT_PERPRODUCT = "userscountperproduct"
    val UNIQUE_PRODUCTS_INTERACTED = "uniqueproductsinteracted"
    val ATTRIBUTE_VALUE_AFFINITY = "attrvalueaffinity"
    val INTERACTION_SCORE = "interactionscore"
    val CLUSTER_FEATURE_SCORE = "clusterfeaturescore"
    val CLUSTER_BANNER_SCORE = "cluster_banner_score"
    val CLUSTER_SIZE = "clustersize"
    val CLUSTER_SHARE = "clustershare"
    val CUM_CLUSTER_SHARE = "cumclustershare"
    val USER_CLUSTER_SCORE = "userclusterscore"
    val USER_CLUSTER_FEATURE_SCORE = "userclusterfeaturescore"
    val FEATURE_INSCORE = "featureinteractionscore"
    val USERSCOUNT = "userscount"
    val EVENTCOUNT = "eventcount"
    /**
     * The OUTPUT_ names are mixed case ("ProfileID", "HybrisID", "ClusterID"), so they match
     * lowercase columns only while case-insensitive resolution is on.
     */
    val OUTPUT_CLEVERTAPID = "ProfileID"
    val OUTPUT_USERID = "HybrisID"
    val OUTPUT_CLUSTERSLIST = "ClusterID"
    val OUTPUT_CLUSTERSLIST_PAST = "ClusterIDPast"
    val ATTRIBUTE_VALUE_NUMBER = "attrvaluenumber"
    val STORE = "store"
    val CATALOGID = "catalogid"
    val DISCOUNT = "discount"
    val PRICE = "price"
    val PRICEBUCKET = "pricebucket"
    val MARGINBUCKET = "marginbucket"
    val PRICERANGE = "pricerange"
    val MRPBUCKET = "mrpbucket"
    val PRIMARY_COLOR = "primarycolor"
    val PRIMARY_COLOR_CIELAB = "primarycolorcielab"
    val SIZE = "size"
    val COLOR = "color"
    val GENDER = "gender"
    val FABRICTYPE = "fabrictype"
    val SEASON = "season"
    val BOOKED_REV = "booked_rev"
    val PRODUCTNAME = "productname"
    val PRODUCTSKU = "productsku"
    val PRODUCTSKUID = "productskuid"
    val PRODUCTIMAGE = "productimage"
    val PRODUCTIMAGEURL = "productimageurl"
    val PRODUCTMRP = "productmrp"
    val PRODUCTPP = "productpp"
    val PRODUCTSP = "productsp"
    val PRODUCTB2B2CP = "productb2b2cp"
    val PROGRAMID = "programid"
    val PROGRAMNAME = "programname"
    val PROGRAMTYPE = "programtype"
    val STATUS = "status"
    val PRICESTATUS = "pricestatus"
    val PRODUCTBARCODEID = "productbarcodeid"
    val STOREID = "storeid"
    val STORECODE = "storecode"
    val STORENAME = "storename"
    val STOREPINCODE = "storepincode"
    val STORETYPE = "storetype"
    val COMPANYID = "companyid"
    val COMPANYNAME = "companyname"
    val BRANDID = "brandid"
    val BRANDNAME = "brandname"
    val CATEGORYID = "categoryid"
    val CATEGORYNAME = "categoryname"
    val PARENTID = "parentid"
    val CUSTOMERID = "customerid"
    val CUSTOMERNAME = "customername"
    val STORECUSTOMERID = "storecustomerid"
    val SUPERSTOREID = "superstoreid"
    val MRP = "mrp"
    val MRP_PER_DAY = "mrpperday"
    val NAME = "name"
    val UNIT = "unit"
    val VARIANT_CODE = "variantcode"
    /**
     * STYELCODE and STYLECODE hold the same "stylecode" string.
     */
    val STYELCODE = "stylecode"
    val STYLECODE = "stylecode"
    val STYLEJIOCODE = "stylejiocode"
    val STYLENAME = "stylename"
    val MARGIN = "margin"
    val USER_STATE = "userstate"
    val PACK_CODE = "packcode"
    val PACK_NAME = "packname"
    val USER_CITY = "usercity"
    val USER_DISTRICT = "userdistrict"
    val PIN = "pin"
    val USER_FAVOURITE_CATEGORY = "userfavouritecategory"
    /**
     * Capitalised value, unlike its neighbours.
     */
    val ALGORITHM = "Algorithm"
    val INFERRED_VECTOR = "inferred_vector"
    val SIMILARITY_SCORE = "similarityscore"
    val SCORE_TYPE = "scoretype"
    val SCORE_CATEGORICAL = "scorecategorical"
    val SCORE_ORDINAL = "scoreordinal"
    val SCORE_ATTRIBUTE = "scoreattribute"
    val SCORE_COLLAB = "scorecollab"
    val SCORE_LEXICON = "scorelexicon"
    val SCORE_TITLE = "scoretitle"
    val SCORE_PERCEPTUAL = "scoreperceptual"
    val SCORE_ORD_COLOR = "scoreordcolor"
    val SCORE_ORD_PRICE = "scoreordprice"
    val CLUSTER_COST = "clusterCost"
    val PREDICTION = "prediction"
    val PRODUCTRANK = "productrank"
    val PROBABILITY = "probability"
    val ITEM_ID = "itemid"
    /**
     * Resolves to "itemid_t"; must stay below ITEM_ID for the same initialisation-order reason as
     * the _t names above.
     */
    val ITEM_ID_T = ITEM_ID + "_t"
    val BASE_ITEM_ID = "baseitemid"
    val ITEM_SKU_ID = "itemsku"
    val ITEM_HIERARCHY = "itemhierarchy"
    val ITEM_HIERARCHY_NAME = "itemhierarchyname"
    val SIMILAR_ITEM_ID = "similaritemid"
    val TITLE = "title"
    val SIMILAR_GROUP_LEVEL = "similargrouplevel"
    val RANK = "rank"
    val LIVE_STATUS = "livestatus"
    val LIVE_FLAG = "article_live_flag"
    val QUERY = "query"
    val PREDICTED = "predicted"
    val ACTUAL = "actual"
    /**
     * Per-day metric names keep their mixed case in the stored string.
     */
    val PLPViewsPerDay = "PLPViewsPerDay"
    val PLPClicksPerDay = "PLPClicksPerDay"
    val PDPCountPerDay = "PDPCountPerDay"
    val TotalAddToCartPerDay = "TotalAddToCartPerDay"
    val CheckoutsPerDay = "CheckoutsPerDay"
    val WishlistsPerDay = "WishlistsPerDay"
    val PLPViewsPerDayPlatform = "PLPViewsPerDayPlatform"
    val PLPClicksPerDayPlatform = "PLPClicksPerDayPlatform"
    val MARGIN_VALUE = "margin_value"
    val PRICE_VALUE = "price_value"
    val DISCOUNT_VALUE = "discount_value"
    val IMAGE_URL = "imageurl"
    val IMG_CODE = "imgcode"
    /**
     * "store_id" here differs from STOREID's "storeid", so frames that use each name do not share
     * that column.
     */
    val STORE_ID = "store_id"
    val FORMAT_CD = "format_cd"
    val FORMAT_DESC = "format_desc"
    val CITY = "city"
    val REGION = "region"
    val LOCATION = "location"
    val STORE_SHORT_NAME = "store_short_name"
    val CITY_CODE = "city_code"
    val STORE_AREA = "store_area"
    val LAUNCH_DATE = "launch_date"
    val COMM_LAUNCH = "comm_launch"
    val SITE_CATEGORY_DESC = "site_category_desc"
    val STORE_CLOSING_DATE = "store_closing_date"
    val COMPANY_CODE = "company_code"
    val COMPANY_DESC = "company_desc"
    val STATE = "state"
    val ZONE_DESC = "zone_desc"
    val STORE_CLASS_DESC = "store_class_desc"
    val SALES_ORGANIZATION = "sales_organization"
    val PRIORITY_DC = "priority_dc"
    val STORE_STATUS = "store_status"
    val PIN_CODE = "pin_code"
    val BASE_UNIT = "base_unit"
    val CREATED_ON = "created_on"
    val HEIGHT = "height"
    val LENGTH = "length"
    val MATL_CATEGORY_DESC = "matl_category_desc"
    val MATL_GROUP = "matl_group"
    val MATL_TYPE = "matl_type"
    val MATL_TYPE_DESC = "matl_type_desc"
    val SEASON_DESC = "season_desc"
    val SEASON_YEAR = "season_year"
    val BRAND_TYPE_DESC = "brand_type_desc"
    val MH_SBU_CD = "mh_sbu_cd"
    val MH_SBU_DESC = "mh_sbu_desc"
    val MH_SEGMENT_CD = "mh_segment_cd"
    val MH_SEGMENT_DESC = "mh_segment_desc"
    val MH_FAMILY_CD = "mh_family_cd"
    val MH_FAMILY_DESC = "mh_family_desc"
    val MH_CLASS_CD = "mh_class_cd"
    val MH_CLASS_DESC = "mh_class_desc"
    /**
     * Alias of SIMILAR_GROUP_LEVEL, so it holds "similargrouplevel" rather than a name of its own;
     * it relies on that val being initialised first.
     */
    val MH_BRICK_CD = SIMILAR_GROUP_LEVEL
    val ARTICLE = "article"
    val ARTICLE_DESC = "article_desc"
    val STYLE = "styletype"
    val HSN_CODE = "hsn_code"
    val HSN_CODE_DESC = "hsn_code_desc"
    val FASHION_GRADE = "fashion_grade"
    val FASHION_GRADE_DESCRIPTION = "fashion_grade_description"
    val BOTTOMWEAR_FABRIC_LENGTH = "bottomwear_fabric_length"
    val BOTTOM_DEPTH = "bottom_depth"
    val BOTTOM_WIDTH = "bottom_width"
    val CHARACTER = "character"
    val FASTENING = "fastening"
    val FIT = "fit"
    val FIT_TYPE = "fit_type"
    val FRONT_STYLE = "front_style"
    val HEIGHT1 = "height1"
    val HIGHLIGHT = "highlight"
    val LENGTH1 = "length1"
    val MATERIAL_DETAIL = "material_detail"
    val MATERIAL_TYPE = "materialtype"
    val MOOD = "mood"
    val NECKLINE = "neckline"
    val PACK_TYPE = "pack_type"
    val PATTERN = "pattern"
    val SECONDARY_COLOR = "secondary_color"
    val SLEEVE = "sleeve"
    val SUB_CATEGORY = "sub_category"
    val TOPWEAR_FABRIC_LENGTH = "topwear_fabric_length"
    val TREND_THEME = "trend_theme"
    val WAIST_RISE = "waist_rise"
    val WARRANTY = "warranty"
    val WIDTH = "width"
    val CONVERTED_TRANSIT_QTY = "converted_transit_qty"
    val CONVERTED_DC_QTY = "converted_dc_qty"
    val SALEABLE_STK_QTY = "saleable_stk_qty"
    val UNRESTRICTED_STK_QTY = "unrestricted_stk_qty"
    val TOTAL_STK_QTY = "total_stk_qty"
    val TOTAL_STK_VALUE = "total_stk_value"
    val CLOSING_DT = "closing_dt"
    val BOM_RATIO = "bom_ratio"
    val COST = "cost"
    val GROSS_REV = "gross_rev"
    val NET_REV_WOT = "net_rev_wot"
    val TAX_AMT = "tax_amt"
    val MARKDOWN = "markdown"
    val VENDOR_REBATE = "vendor_rebate"
    val NET_REV = "net_rev"
    val ARTICLE_ID = "article_id"
    val RETAIL_SD_SALE_PRICE = "retail_sd_sale_price"
    val VOLUME = "volume"
    val HSN_SAC_CODE = "hsn_sac_code"
    val LEVEL1_DESC = "level1_desc"
    val SEASON_YEAR2 = "season_year2"
    val LEVEL2_DESC = "level2_desc"
    val SEASON_YEAR1 = "season_year1"
    val LEVEL3 = "level3"
    val ASSORT_LIST_TYPE = "assort_list_type"
    val REMAINING_SHELF_LIFE = "remaining_shelf_life"
    val LEVEL3_DESC = "level3_desc"
    val BRAND_SPECIFICATION = "brand_specification"
    val WEIGHT_UNIT = "weight_unit"
    val LEVEL4 = "level4"
    val OPTION_CODE = "option_code"
    val LEVEL4_DESC = "level4_desc"
    val BRAND_TYPE = "brand_type"
    val TOTAL_SHELF_LIFE = "total_shelf_life"
    val ZPOSDESC = "zposdesc"
    val ZMANUF_DESC = "zmanuf_desc"
    val LEVEL1 = "level1"
    val SIZE_DIMENSION = "size_dimension"
    val SD_PURCHASE_PRICE = "sd_purchase_price"
    val NET_WEIGHT_GMS = "net_weight_gms"
    val VOLUME_UNIT = "volume_unit"
    val XCOLOUR = "xcolour"
    val BRAND_FABRIC_CONTENT = "brand_fabric_content"
    val LEVEL2 = "level2"
    val ORDER_UNIT = "order_unit"
    val BRAND_USAGE_CLASSIFICATION = "brand_usage_classification"
    val FREE_CHAR = "free_char"
    val VENDOR_CLASS = "vendor_class"
    val ARTICLE_CATEGORY = "article_category"
    /**
     * "brand_id" here differs from BRANDID's "brandid".
     */
    val BRAND_ID = "brand_id"
    val SOURCE_TABLE = "source_table"
    val CHANNEL = "channel"
    val REVENUE = "revenue"
    val SELLING_PRICE = "selling_price"
    val INTERACTION_ID = "interaction_id"
    val ORDER_DATETIME = "order_datetime"
    val OFFER_PRICE = "offer_price"
    val OPENING_STOCK = "opening_stock"

  }

  /**
   * Regex sources as plain strings, ASCII-only classes, so accented letters count as special
   * characters.
   */
  object REGEX_PATTERN {

    /**
     * Under String.matches the whole input must fit, which the leading and trailing .* allow;
     * "abc1" and "1" match, "abc" does not.
     */
    val ATLEAST_ONE_NUMBER = """.*[0-9]+.*"""
    val ATLEAST_ONE_ALPHABET = """.*[a-zA-Z]+.*"""
    /**
     * Unanchored, unlike the _ONLY variant: under find semantics such as Spark's rlike it matches
     * "a1" because it contains a letter, while IS_ALPHA_ONLY rejects it; under String.matches the
     * two behave the same.
     */
    val IS_ALPHA = """[a-zA-Z]+"""
    val IS_ALPHA_ONLY = """^[a-zA-Z]+$"""
    val IS_NUM = """[0-9]+"""
    val IS_NUM_ONLY = """^[0-9]+$"""
    /**
     * Accepts "12", "12.5" and "12.50"; rejects "12." because the optional group needs a digit
     * after the dot, rejects ".5" because one digit is required first, and rejects any sign.
     */
    val IS_FLOAT = """^[0-9]+(\.[0-9]){0,1}[0-9]*$"""
    val IS_ALPHA_NUM = """[0-9a-zA-Z]+"""
    val IS_ALPHA_NUM_ONLY = """^[0-9a-zA-Z]+$"""
    /**
     * Matches the leading run of non-alphanumerics, so "--abc" yields "--"; spaces count as
     * special, and ENDS_WITH_SPECIAL_CHAR is the mirror image at the end.
     */
    val STARTS_WITH_SPECIAL_CHAR = """^[^a-zA-Z0-9]+"""
    val ENDS_WITH_SPECIAL_CHAR = """[^a-zA-Z0-9]+$"""
    val NOT_ALPHA_NUMERIC = """[^a-zA-Z0-9]"""
    /**
     * The lazy .*? stops at the first closing bracket, so "<b>x</b>" yields the two tags
     * separately rather than one match over the whole string; a tag spanning a line break is not
     * matched because the dot excludes newlines.
     */
    val HTML_TAG = """\<.*?\>"""
    /**
     * With String.matches, the trailing .* fails on any line break after the first character; the
     * ENDS_WITH form has the same limit at the front.
     */
    val STARTS_WITH_ALPHANUM = "^[a-zA-Z0-9].*"
    val ENDS_WITH_ALPHANUM = ".*[a-zA-Z0-9]$"

    /**
     * Lowercase forms of the two checks above; a first or last uppercase letter fails them.
     */
    val STARTS_WITH_ALPHANUM_LOWERCASE = "^[a-z0-9].*"
    val ENDS_WITH_ALPHANUM_LOWERCASE = ".*[a-z0-9]$"

    /**
     * The first branch matches any run of non-alphanumerics not directly after a digit; the
     * second, after a digit, skips apostrophes, dots, slashes, underscores, percent signs and
     * hyphens. So in "cotton-blend" the hyphen matches, in "12.5%" nothing matches, and in "5 kg"
     * the space matches through the second branch.
     */
    val NORMALIZATION = """(?<![0-9])[^0-9a-zA-Z]+|(?<=[0-9])[^0-9a-zA-Z'.\/_%\-']+"""
    /**
     * A single-character class; the hyphen is literal because it is last and the caret because it
     * is not first, so each match is one character, not a run.
     */
    val SPECIAL_CHARS = "[ _,.':;()!@#$%^&*-]"
    /**
     * Matches "15%" and "12.5%"; "12.%" has no match because the decimal part needs a digit after
     * the dot and the percent sign must follow directly.
     */
    val PERCENT_REGEX = """\d+(?:\.\d+)?%"""

  }

}
