-- PaymentechSchema.sql
-- The Paymentech cassette's own tables and views, for H2 2.x.
--
-- ${OWNER} stands for the schema the cassette's SQL puts in front of every table and view
-- name, ETillArchive.geteTillDatabaseOwner(). The cassette writes the names unquoted, as in
-- ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechOrder", so the loader replaces
-- every ${OWNER} with that same owner string, unquoted, before it runs the statements.
--
-- Names are the long forms of PaymentechConstants, those it chooses when
-- ETillArchive.geteTillDB2_390() is false.
--
-- Statements are separated by a semicolon at the end of a line. No comment line ends with
-- one. Tables use IF NOT EXISTS and views OR REPLACE, so the file can run again on a
-- database that already holds them, as at a restart.
--
-- Two views read the framework views ETPAYMENTVIEW and ETCREDITVIEW, which belong to the
-- framework stand-in, and name them without a schema as PaymentechCassetteQuery does. Run
-- this file after the stand-in's tables and views exist, on a connection whose current
-- schema is the one that holds them.

CREATE SCHEMA IF NOT EXISTS ${OWNER};

-- Cassette configuration, TBL_CASSETTE_CFG. VIEW_CASSETTE_CFG has the same name, so the
-- cassette query reads this table itself. It holds exactly one row: the cassette only
-- updates it, with no WHERE clause, and a query aborts unless it finds one row. Growth1
-- holds the merchant order number counter. The integer columns are read into int fields,
-- so they may not be NULL.
CREATE TABLE IF NOT EXISTS ${OWNER}.PaymentechCassetteCfg (
  OnlineIPAddr     VARCHAR(254),
  OnlinePortNum    INTEGER      DEFAULT 0   NOT NULL,
  BatchIPAddr      VARCHAR(254),
  BatchPortNum     INTEGER      DEFAULT 0   NOT NULL,
  ReadTimeout      INTEGER      DEFAULT 10  NOT NULL,
  MaxRetries       INTEGER      DEFAULT 3   NOT NULL,
  AttemptInterval  INTEGER      DEFAULT 300 NOT NULL,
  MaxAttempts      INTEGER      DEFAULT 3   NOT NULL,
  RFRDelayTime     INTEGER      DEFAULT 10  NOT NULL,
  RFRAttempts      INTEGER      DEFAULT 3   NOT NULL,
  Growth1          INTEGER      DEFAULT 0   NOT NULL
);

-- The one configuration row, added only when the table is empty. The defaults are the
-- initial values of PaymentechCassetteAdmin's fields.
INSERT INTO ${OWNER}.PaymentechCassetteCfg
  (OnlineIPAddr, OnlinePortNum, BatchIPAddr, BatchPortNum, ReadTimeout, MaxRetries,
   AttemptInterval, MaxAttempts, RFRDelayTime, RFRAttempts, Growth1)
  SELECT NULL, 0, NULL, 0, 10, 3, 300, 3, 10, 3, 0
  WHERE NOT EXISTS (SELECT 1 FROM ${OWNER}.PaymentechCassetteCfg);

-- Payment systems, TBL_PAYSYS, one per merchant.
CREATE TABLE IF NOT EXISTS ${OWNER}.PaymentechPaySys (
  MerchantNumber     VARCHAR(64) NOT NULL,
  PresenterID        VARCHAR(6),
  PresenterPassword  VARCHAR(8),
  SubmitterID        VARCHAR(6),
  SubmitterPassword  VARCHAR(8),
  PRIMARY KEY (MerchantNumber)
);

-- Merchant accounts, TBL_ACCOUNT. BatchClosing is written by ETillArchive.addBoolean and
-- read by ETillArchive.readBoolean, stored as one character.
CREATE TABLE IF NOT EXISTS ${OWNER}.PaymentechAccount (
  MerchantNumber  VARCHAR(64) NOT NULL,
  AccountNumber   VARCHAR(64) NOT NULL,
  BatchCloseTime  VARCHAR(4),
  BatchClosing    CHAR(1),
  PRIMARY KEY (MerchantNumber, AccountNumber)
);

-- Divisions, TBL_DIVISION. ENABLED, ACTIVE, VALID, PENDING and MESSAGESKEY are the admin
-- object's common fields, bound by AdminObject.setCommonDatabaseFields and read back by
-- initializeCommon. The flags are stored as one character like BatchClosing.
CREATE TABLE IF NOT EXISTS ${OWNER}.PaymentechDivision (
  MerchantNumber  VARCHAR(64) NOT NULL,
  DivisionNumber  VARCHAR(6)  NOT NULL,
  CurrencyCode    INTEGER     NOT NULL,
  ENABLED         CHAR(1),
  ACTIVE          CHAR(1),
  VALID           CHAR(1),
  PENDING         CHAR(1),
  MESSAGESKEY     VARCHAR(64),
  PRIMARY KEY (MerchantNumber, DivisionNumber, CurrencyCode)
);

-- Orders, TBL_ORDER. MerchantNumber holds the framework order's merchant name. PAN, Expiry
-- and CardVerifyCode hold the encrypted text PaymentechPSUtil.encrypt makes from the value
-- padded to 24, 8 and 8 characters. TotalAuthAmount is the order's authorized total.
CREATE TABLE IF NOT EXISTS ${OWNER}.PaymentechOrder (
  MerchantNumber        VARCHAR(64)  NOT NULL,
  OrderNumber           VARCHAR(64)  NOT NULL,
  AccountNumber         VARCHAR(64),
  TotalAuthAmount       INTEGER,
  PAN                   VARCHAR(128),
  Expiry                VARCHAR(64),
  CardVerifyCode        VARCHAR(64),
  CardHolderName        VARCHAR(30),
  AVSStreetAddress      VARCHAR(30),
  AVSStreetAddress2     VARCHAR(30),
  AVSCity               VARCHAR(20),
  AVSStateProvince      VARCHAR(2),
  AVSPostalCode         VARCHAR(10),
  AVSCountryCode        VARCHAR(2),
  AVSPhoneNumber        VARCHAR(14),
  AVSPhoneType          VARCHAR(1),
  DivisionNumber        VARCHAR(6),
  TransactionType       INTEGER,
  SettlementMode        INTEGER,
  CardSecurityPresence  INTEGER,
  CAVV                  VARCHAR(40),
  XID                   VARCHAR(40),
  PRIMARY KEY (MerchantNumber, OrderNumber)
);

-- Payments, TBL_PAYMENT, keyed by the payment's merchant name, order number and
-- transaction number. AuthResponseTime holds System.currentTimeMillis() of the authorization.
CREATE TABLE IF NOT EXISTS ${OWNER}.PaymentechPayment (
  MerchantNumber      VARCHAR(64) NOT NULL,
  OrderNumber         VARCHAR(64) NOT NULL,
  PaymentNumber       VARCHAR(64) NOT NULL,
  AuthResponseReason  INTEGER,
  AuthResponseDate    VARCHAR(8),
  AuthResponseTime    BIGINT      DEFAULT 0 NOT NULL,
  AuthCode            VARCHAR(8),
  AVSResultCode       VARCHAR(4),
  CVV2ResultCode      VARCHAR(4),
  CAVVResultCode      VARCHAR(4),
  MerchantOrderNum    VARCHAR(16),
  PaymentDeposited    VARCHAR(1),
  PRIMARY KEY (MerchantNumber, OrderNumber, PaymentNumber)
);

-- Credits, TBL_CREDIT, keyed by the credit's merchant name, order number and transaction
-- number. ReasonCode and ResponseDate come from the RFR response.
CREATE TABLE IF NOT EXISTS ${OWNER}.PaymentechCredit (
  MerchantNumber    VARCHAR(64) NOT NULL,
  OrderNumber       VARCHAR(64) NOT NULL,
  CreditNumber      VARCHAR(64) NOT NULL,
  ReasonCode        INTEGER,
  ResponseDate      VARCHAR(8),
  MerchantOrderNum  VARCHAR(16),
  PRIMARY KEY (MerchantNumber, OrderNumber, CreditNumber)
);

-- Batches, TBL_BATCH, keyed by the batch's merchant name and batch number. CreationDate is
-- yyMMdd. RFRStatus and CloseRequested are read back with shortValue(), so they may not be
-- NULL.
CREATE TABLE IF NOT EXISTS ${OWNER}.PaymentechBatch (
  MerchantNumber  VARCHAR(64) NOT NULL,
  BatchNumber     VARCHAR(64) NOT NULL,
  CreationDate    VARCHAR(6),
  RFRStatus       INTEGER     DEFAULT 0 NOT NULL,
  CloseRequested  INTEGER     DEFAULT 0 NOT NULL,
  SettlementMode  INTEGER,
  PRIMARY KEY (MerchantNumber, BatchNumber)
);

-- Pending operations, TBL_PENDING. These columns are bound and read with plain JDBC
-- setShort, setTimestamp and setBoolean. RemoteKey is the key under which
-- ETillArchive.createBinaryField keeps the serialized APIRequest, in the stand-in's own
-- storage. An order operation fills OrderNumber and TransactionNumber, a batch operation
-- BatchNumber.
CREATE TABLE IF NOT EXISTS ${OWNER}.PaymentechPending (
  UniqueKey          VARCHAR(64) NOT NULL,
  MerchantNumber     VARCHAR(64) NOT NULL,
  AccountNumber      VARCHAR(64),
  OrderNumber        VARCHAR(64),
  TransactionNumber  VARCHAR(64),
  BatchNumber        VARCHAR(64),
  TimeLastRetried    TIMESTAMP,
  NumberOfRetries    SMALLINT    DEFAULT 0 NOT NULL,
  LastCondition      SMALLINT    DEFAULT 0 NOT NULL,
  IsRFRRequest       BOOLEAN     DEFAULT FALSE NOT NULL,
  RemoteKey          VARCHAR(64),
  PRIMARY KEY (UniqueKey)
);

-- VIEW_ORDERS. The queries read the merchant as MerchantName, the name the framework views
-- use, so the view shows MerchantNumber under both names.
CREATE OR REPLACE VIEW ${OWNER}.PaymentechOrderView AS
  SELECT O.MerchantNumber AS MerchantName,
         O.MerchantNumber, O.OrderNumber, O.AccountNumber, O.TotalAuthAmount,
         O.PAN, O.Expiry, O.CardVerifyCode, O.CardHolderName,
         O.AVSStreetAddress, O.AVSStreetAddress2, O.AVSCity, O.AVSStateProvince,
         O.AVSPostalCode, O.AVSCountryCode, O.AVSPhoneNumber, O.AVSPhoneType,
         O.DivisionNumber, O.TransactionType, O.SettlementMode, O.CardSecurityPresence,
         O.CAVV, O.XID
    FROM ${OWNER}.PaymentechOrder O;

-- VIEW_PAYMENTS. Every column of the framework's ETPAYMENTVIEW, so a where condition
-- written for that view also works here, plus the cassette's payment columns.
CREATE OR REPLACE VIEW ${OWNER}.PaymentechPaymentView AS
  SELECT F.*,
         P.AuthResponseReason, P.AuthResponseDate, P.AuthResponseTime, P.AuthCode,
         P.AVSResultCode, P.CVV2ResultCode, P.CAVVResultCode, P.MerchantOrderNum,
         P.PaymentDeposited
    FROM ETPAYMENTVIEW F
    JOIN ${OWNER}.PaymentechPayment P
      ON P.MerchantNumber = F.MERCHANTNAME
     AND P.OrderNumber = F.ORDERNUMBER
     AND P.PaymentNumber = F.PAYMENTNUMBER;

-- VIEW_BATCH_PAYMENTS. The same join, limited to payments that are in a batch.
CREATE OR REPLACE VIEW ${OWNER}.PaymentechPayBatView AS
  SELECT F.*,
         P.AuthResponseReason, P.AuthResponseDate, P.AuthResponseTime, P.AuthCode,
         P.AVSResultCode, P.CVV2ResultCode, P.CAVVResultCode, P.MerchantOrderNum,
         P.PaymentDeposited
    FROM ETPAYMENTVIEW F
    JOIN ${OWNER}.PaymentechPayment P
      ON P.MerchantNumber = F.MERCHANTNAME
     AND P.OrderNumber = F.ORDERNUMBER
     AND P.PaymentNumber = F.PAYMENTNUMBER
   WHERE F.BATCHNUMBER IS NOT NULL;

-- VIEW_CREDITS. Every column of the framework's ETCREDITVIEW plus the cassette's credit
-- columns.
CREATE OR REPLACE VIEW ${OWNER}.PaymentechCreditView AS
  SELECT F.*,
         C.ReasonCode, C.ResponseDate, C.MerchantOrderNum
    FROM ETCREDITVIEW F
    JOIN ${OWNER}.PaymentechCredit C
      ON C.MerchantNumber = F.MERCHANTNAME
     AND C.OrderNumber = F.ORDERNUMBER
     AND C.CreditNumber = F.CREDITNUMBER;

-- VIEW_BATCH_CREDITS. The same join, limited to credits that are in a batch.
CREATE OR REPLACE VIEW ${OWNER}.PaymentechCreBatView AS
  SELECT F.*,
         C.ReasonCode, C.ResponseDate, C.MerchantOrderNum
    FROM ETCREDITVIEW F
    JOIN ${OWNER}.PaymentechCredit C
      ON C.MerchantNumber = F.MERCHANTNAME
     AND C.OrderNumber = F.ORDERNUMBER
     AND C.CreditNumber = F.CREDITNUMBER
   WHERE F.BATCHNUMBER IS NOT NULL;

-- VIEW_BATCHES.
CREATE OR REPLACE VIEW ${OWNER}.PaymentechBatchView AS
  SELECT B.MerchantNumber AS MerchantName,
         B.MerchantNumber, B.BatchNumber, B.CreationDate, B.RFRStatus,
         B.CloseRequested, B.SettlementMode
    FROM ${OWNER}.PaymentechBatch B;

-- VIEW_ACCOUNTS. The account query reads MerchantNumber, the others MerchantName, so both
-- are shown.
CREATE OR REPLACE VIEW ${OWNER}.PaymentechAccountView AS
  SELECT A.MerchantNumber,
         A.MerchantNumber AS MerchantName,
         A.AccountNumber, A.BatchCloseTime, A.BatchClosing
    FROM ${OWNER}.PaymentechAccount A;

-- VIEW_PAYMENT_SYSTEM.
CREATE OR REPLACE VIEW ${OWNER}.PaymentechPaySysView AS
  SELECT S.MerchantNumber AS MerchantName,
         S.MerchantNumber, S.PresenterID, S.PresenterPassword,
         S.SubmitterID, S.SubmitterPassword
    FROM ${OWNER}.PaymentechPaySys S;

-- VIEW_DIVISIONS. The common fields are renamed to the column names the division admin
-- object reads, VIEW_ENABLED, VIEW_ACTIVE, VIEW_VALID, VIEW_PENDING and VIEW_MESSAGESKEY.
CREATE OR REPLACE VIEW ${OWNER}.PaymentechDivisionView AS
  SELECT D.MerchantNumber AS MerchantName,
         D.MerchantNumber, D.DivisionNumber, D.CurrencyCode,
         D.ENABLED     AS DivisionEnabled,
         D.ACTIVE      AS DivisionActive,
         D.VALID       AS DivisionValid,
         D.PENDING     AS DivisionPending,
         D.MESSAGESKEY AS DivisionMessagesKey
    FROM ${OWNER}.PaymentechDivision D;
