/*
 * Defines the constant sets the gateway code shares: enums whose constant names double as output
 * text, and holder classes of int constants that TransactionLookup maps to codes. XmlTag names
 * become element names through the toString call in wrapTag, and TransactionKind and CheckingMode
 * ordinals index arrays in TransactionLookup. The ReasonCodes, CurrencyCode, CountryType and
 * BooleanOption values are the int inputs of its lookups. Renaming or reordering constants here
 * therefore changes the text written into requests.
 */
package com.telvofen.openedgemobile.emv.transaction;

/**
 * Gateway type enumerations.
 */
public final class GatewayTypes {

    public enum OutputFormat {
        Text,
        TEXT_AND_XML
    }

    /**
     * Ordinals index TransactionLookup.checkingNames, whose entries repeat these names in this
     * order; CHECKING_ON is ordinal 0 and gives "CHECKING_ON".
     */
    public enum CheckingMode {
        CHECKING_ON,
        CHECKING_OFF
    }

    /**
     * Codes 1 to 10 are the keys of TransactionLookup.reasonCodeOf. They must stay
     * compile-time constants so they can serve as switch case labels.
     */
    public static final class ReasonCodes {

        /**
         * Values 1 to 10 in order; reasonCodeOf uses them as case labels, so two constants sharing
         * a value would no longer compile there.
         */
        public static final int firstCode = 1;
        public static final int secondCode = 2;
        public static final int thirdCode = 3;
        public static final int fourthCode = 4;
        public static final int fifthCode = 5;
        public static final int sixthCode = 6;
        public static final int seventhCode = 7;
        public static final int eighthCode = 8;
        public static final int ninthCode = 9;
        public static final int tenthCode = 10;

        /**
         * Ascending list of the ten codes; copyValues hands out a clone, so a caller writing to
         * the returned array leaves this one unchanged.
         */
        private static final int[] allCodes = {
                firstCode, secondCode, thirdCode, fourthCode, fifthCode,
                sixthCode, seventhCode, eighthCode, ninthCode, tenthCode
        };

        public static int[] copyValues() {
            return allCodes.clone();
        }

        /**
         * The constants are static, so no instance is needed; with a protected constructor on a
         * final class, only code in this package can create one.
         */
        protected ReasonCodes() {
        }
    }

    /**
     * Request kinds as int constants 1 to 3, compared with == rather than as enum values.
     */
    public static final class RequestKind {
        public static final int transaction = 1;
        public static final int receipt = 2;
        public static final int optionThree = 3;

        private static final int[] allOptions = {
                transaction, receipt, optionThree
        };

        protected RequestKind() {
        }
    }

    /**
     * TransactionLookup.booleanName reads its array at value minus one: trueValue 1 reads index 0
     * and gives "TRUE", falseValue 2 reads index 1 and gives "FALSE", and any other int, such as 0
     * or 3, throws ArrayIndexOutOfBoundsException.
     */
    public static final class BooleanOption {

        public static final int trueValue = 1;
        public static final int falseValue = 2;

        private static final int[] allValues = {
                trueValue, falseValue
        };

        protected BooleanOption() {
        }
    }

    /**
     * TransactionLookup.trackSourceName returns the upper-cased constant name, so these spellings
     * are the text produced, for example TRACK2 gives "TRACK2".
     */
    public enum TrackSource {
        NONE,
        TRACK1,
        TRACK2,
        BOTH,
        CHIP
    }

    /**
     * With no overriding toString, name() and toString() both give each constant's exact spelling,
     * for example ResponseCode gives "ResponseCode".
     */
    public enum FieldName {
        AcctNumSource,
        Alias,
        Amount,
        ApprovalCode,
        AVSResponseCode,
        BalanceEncryption,
        BankResponseCode,
        BatchAmount,
        BatchNum,
        CAKeyFileContents,
        CAKeyVersion,
        CardBalance,
        CardBrand,
        CardBrandShort,
        CardCodeResponse,
        CardholderName,
        CardType,
        CommercialCardResponseCode,
        DaysToPasswordExpiration,
        EMVDedicatedFileName,
        EMVIssuerAuthenticationData,
        EMVIssuerScriptTemplate1,
        EMVIssuerScriptTemplate2,
        EMVResponseCode,
        ExpDate,
        FieldKey,
        GratuityAmount,
        InvoiceNumber,
        ISOResponseCode,
        Language,
        LocalDate,
        LocalTime,
        MACKey,
        MaskedAcctNum,
        MessageAuthenticationCode,
        PINKey,
        POSPrompts,
        POSSequenceNumber,
        ProcessorResponse,
        PublicKeyModulus,
        PurchaseRestriction,
        CustomerReceipt,
        MerchantReceipt,
        Receipt,
        ReceiptID,
        CustomerReceiptXml,
        MerchantReceiptXml,
        ReceiptXml,
        RecurringPaymentDate,
        RecurringPaymentNumber,
        ResponseCode,
        ResponseDescription,
        TaxAmount,
        TrackingID,
        TransactionID,
        UserDefined1,
        UserDefined2,
        UserDefined3,
        WEXPurchaseDeviceNumber,
        Address1,
        Address2,
        AuthKey,
        CompanyName,
        CompanyNickname,
        HasSignature,
        Industry,
        MaskedFederalTaxID,
        NumberOfReceipts,
        NumberOfSecurityQuestions,
        NumberOfTerminals,
        ProcessorTID,
        SecurityQuestion,
        SecurityQuestionID,
        SignatureFormat,
        SignatureImage,
        TerminalID,
        TerminalName,
        TerminalNickname,
        TerminalType,
        TransactionType,
        UserRole,
        XWebID,
        GatewayOfflineAmountLimit,
        GatewayStatus,
        OfflineEnrolled,
        OfflineHealthIPAddressess,
        VoiceAuthNumber,
        OfflineVoiceAuthNumber,
        AccountType,
        ApplicationIdentifier,
        ApplicationLabel,
        ApplicationPreferredName,
        AuthorizationAgreement,
        AuthorizationResponseCode,
        BatchNumber,
        CardNumber,
        CashbackAmount,
        Clerk,
        CopyLabel,
        Duplicate,
        EMVTags,
        EntryLegend,
        EntryMethod,
        LineItems,
        MerchantAddress,
        MerchantFooter,
        MerchantHeader,
        MerchantID,
        MerchantName,
        MerchantPhone,
        MerchantPolicy,
        OriginalAuthCode,
        ReceiptNumber,
        SalesTax,
        SequenceNumber,
        SignatureLine,
        SignatureText,
        Subtotal,
        TerminalVerificationResults,
        Tip,
        TotalAmount,
        TransactionDateTime,
        Verbiage,
        ApplicationCryptogram,
        ApplicationTransactionCounter,
        MerchantLineItems,
        OrderId,
        ReturnID,
        TransactionStatusInformation,
        PinVerificationText,
        TransactionReferenceNumber,
        ValidationCode,
        CallIssuer
    }

    /**
     * wrapTag calls toString(), which for these constants returns the declared name, so each
     * spelling is the element name written; EMVCardholderName yields
     * <EMVCardholderName>…</EMVCardholderName>, and renaming a constant changes the XML.
     */
    public enum XmlTag {
        AcctNum,
        AdditionalCardData,
        Address,
        AgreementAccepted,
        Alias,
        Amount,
        ApplicationName,
        ApplicationVersion,
        AuthApprovalCode,
        AuthKey,
        BankAccountType,
        BatchTransactionType,
        BillingAddress1,
        BillingAddress2,
        BillingCity,
        BillingCountry,
        BillingPostalCode,
        BillingState,
        /**
         * The one tag without the EMV prefix that EmvTransactionFields.toXml writes, as its last
         * element.
         */
        CAKeyVersion,
        CardCode,
        CardPresent,
        CashBackAmount,
        CertificationID,
        CheckNumber,
        CountryCode,
        CreateAlias,
        Contactless,
        ContactlessCapabilities,
        CurrencyCode,
        CustomerComments,
        CustomerEmailAddress,
        CustomerName,
        CustomerPhoneNumber,
        CustomerPresent,
        DestZipCode,
        DeviceEncryptedData,
        DeviceID,
        DLNumber,
        DriverID,
        DuplicateMode,
        EBTType,
        ECI,
        EmployeeName,
        EmployeeTitle,
        EMV,
        /**
         * EmvTransactionFields.toXml writes its elements with these EMV-prefixed tags, so the
         * capitals in each name are part of the element name sent.
         */
        EMVApplicationCryptogram,
        EMVApplicationInterchangeProfile,
        EMVApplicationLabel,
        EMVApplicationPreferredName,
        EMVTransactionStatusInformation,
        EMVApplicationTransactionCounter,
        EMVApplicationVersionNumber,
        EMVCardholderName,
        EMVCardholderVerificationMethodResults,
        EMVCardSequenceNumber,
        EMVCryptogramCurrencyCode,
        EMVCryptogramInformationData,
        EMVCustomerExclusiveData,
        EMVDedicatedFileName,
        EMVFallback,
        EMVFormFactorIndicator,
        EMVIssuerApplicationData,
        EMVIssuerScriptResults,
        EMVResponseCode,
        EMVTerminalCapabilityProfile,
        EMVTerminalCountryCode,
        EMVTerminalType,
        EMVTerminalVerificationResults,
        EMVTransactionDate,
        EMVTransactionPINData,
        EMVTransactionSequenceCounter,
        EMVTransactionType,
        EMVUnpredictableNumber,
        EnablePartialApprovals,
        EncryptedData,
        EntryClass,
        ExpDate,
        FleetUserID,
        FrontImage,
        Function,
        GratuityAmount,
        IIASAuthorizedAmount,
        IIASRxAmount,
        IIASTransaction,
        InstallmentIndex,
        InstallmentTotal,
        InvoiceNumber,
        Language,
        MessageAuthenticationCode,
        MICR,
        NameOnAccount,
        Odometer,
        OrderID,
        OfflineDateTime,
        OfflineStatus,
        OfflineStatusDetail,
        OfflineSupport,
        OfflinePinValidated,
        OriginalPurchaseDate,
        OriginalPurchaseTime,
        OTK,
        ManagedAlias,
        MerchantEmailAddress,
        Password,
        PinCapabilities,
        PinDataBlock,
        PONumber,
        POSSequenceNumber,
        POSType,
        RearImage,
        ReceiptTipLine,
        ProductCode1,
        ProductCode2,
        Quantity1,
        Quantity2,
        RawResponse,
        ReasonCode,
        ReceiptAddress,
        ReceiptClerk,
        ReceiptCopyLabel,
        ReceiptDuplicate,
        ReceiptFooter,
        ReceiptFormat,
        ReceiptHeader,
        ReceiptLineItems,
        ReceiptMerchantName,
        ReceiptPhone,
        ReceiptPolicy,
        ReceiptSignatureLine,
        ReceiptCardholderName,
        RecurringPaymentDate,
        RecurringPaymentNumber,
        RecurringPlanID,
        ShippingAddress1,
        ShippingAddress2,
        ShippingCity,
        ShippingCountry,
        ShippingDate,
        ShippingPostalCode,
        ShippingState,
        SignatureFormat,
        SignatureImage,
        SoftDescriptor,
        SpecVersion,
        /**
         * The underscore stays in the element name, since wrapTag uses the constant name as it is.
         */
        Client_SuppressUi,
        TaxAmount,
        TerminalID,
        Track,
        TrackCapabilities,
        TrackingID,
        TransactionID,
        TransactionType,
        UnitPrice1,
        UnitPrice2,
        UpdateAlias,
        UserDefined1,
        UserDefined2,
        UserDefined3,
        UserID,
        ValidateCardBrand,
        ValidateCardType,
        VehicleID,
        VoucherSerialNumber,
        Verify,
        WEXData,
        WEXDepartment,
        WEXJobNumber,
        WEXLicenseNumber,
        WEXPurchaseDeviceNumber,
        XWebID,
        ZipCode
    }

    /**
     * Ordinals index TransactionLookup.transactionNames, which has one entry for each of the 38
     * constants in this order; a new constant must be given a matching array entry at the same
     * position, or its name shifts or the lookup throws.
     */
    public enum TransactionKind {
        CreditSaleTransaction,
        CreditAuthTransaction,
        CreditCaptureTransaction,
        CreditVoidTransaction,
        CreditReturnTransaction,
        /**
         * The one kind for which EmvTransactionFields.toXml leaves out the EMVCardholderName
         * element.
         */
        CreditUpdateTransaction,
        DebitSaleTransaction,
        DebitReturnTransaction,
        DebitVoidTransaction,
        EBTSaleTransaction,
        EBTReturnTransaction,
        EBTVoucherClearTransaction,
        BatchRequestTransaction,
        AliasCreateTransaction,
        AliasUpdateTransaction,
        AliasLookupTransaction,
        AliasDeleteTransaction,
        RecurringCreateTransaction,
        RecurringUpdateTransaction,
        RecurringLookupTransaction,
        RecurringCancelTransaction,
        RecurringPaymentsReportTransaction,
        PublicKeyRetrievalTransaction,
        /**
         * Declared without the Transaction suffix, yet transactionTypeName gives
         * "DebitKeyChangeTransaction" for it.
         */
        DebitKeyChange,
        /**
         * transactionTypeName gives "BatchRequestTransaction" for this kind, the same text it
         * gives for BatchRequestTransaction.
         */
        BatchTransaction,
        /**
         * transactionTypeName gives "EMVCAKeyRetrievalTransaction", with EMV in capitals.
         */
        EmvCAKeyRetrievalTransaction,
        DebitUpdateTransaction,
        OfflineHealthAuditTransaction,
        GatewayHealthCheckTransaction,
        BINLookupTransaction,
        TransactionStatusUpdate,
        CheckSaleTransaction,
        CheckCreditTransaction,
        CheckVerificationTransaction,
        CheckAliasCreateTransaction,
        CheckAliasDeleteTransaction,
        CheckAliasLookupTransaction,
        /**
         * Last constant; its ordinal 37 reads the last array entry, "Unknown".
         */
        Unknown
    }

    /**
     * Spelled like the strings from BooleanText.booleanText and TransactionLookup.booleanName, so
     * a constant's name() matches that text.
     */
    public enum YesNo {
        TRUE,
        FALSE
    }

    /**
     * Only canadaCode changes the result of currencyCodeOf: 2 gives "124", while usCode 1 and any
     * other int give "840".
     */
    public static final class CurrencyCode {

        public static final int usCode = 1;
        public static final int canadaCode = 2;

        private static final int[] allCodes = {
                usCode, canadaCode
        };

        /**
         * Returns a fresh copy, so callers cannot alter the shared list.
         */
        public static int[] copyValues() {
            return allCodes.clone();
        }

        protected CurrencyCode() {
        }
    }

    /**
     * Uses the same numbers as CurrencyCode but is a separate set; countryCodeOf tests against
     * canadaKind, so 2 gives "124" and every other int gives "840".
     */
    public static final class CountryType {

        public static final int usKind = 1;
        public static final int canadaKind = 2;

        private static final int[] allKinds = {
                usKind, canadaKind
        };

        protected CountryType() {
        }
    }

}
