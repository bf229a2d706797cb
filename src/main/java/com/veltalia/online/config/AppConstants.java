/*
 * Holds the key strings, short code strings and request numbers that other code looks up, plus
 * three mutable statics for screen size and density that callers set and read. Every other field
 * is final and fixed once the class initializes. Some getters are static and the rest are instance
 * methods. The instance ones must be called through INSTANCE, which the static block creates.
 * screenWidth and screenHeight stay 0 and density stays 1.0 until a setter runs.
 */
package com.veltalia.online.config;

/**
 * Process-wide holder of key names and fixed code strings, reached through INSTANCE. The mutable
 * fields (density, screenWidth, screenHeight) are plain statics shared by every caller, with no
 * locking around them.
 */
public final class AppConstants
{
    /**
     * These keys are assigned in the static block below rather than inline, so they are not
     * compile-time constants.
     */
    public static final String isFirstKey;
    /**
     * Casing and prefixes vary from key to key (userId, _token, LOGOPATH, supportzero), and String
     * comparison is case-sensitive, so callers should take each value from here rather than retype
     * it.
     */
    public static final String userIdKey;
    public static final String commercialIdKey;
    public static final String tokenKey;
    public static final String sealKey;
    public static final String isUploadKey;
    public static final String phoneKey;
    public static final String usernameKey;
    public static final String isOnlineKey;
    public static final String passwordKey;
    public static final String isBankCardKey;
    public static final String isRealKey;
    public static final String fqTypeKey;
    public static final String realNameKey;
    public static final String enterpriseNameKey;
    public static final String logoPathKey;
    public static final String userLevelKey;
    public static final String storeMessageCountKey;
    public static final String supportZeroKey;
    /**
     * salesmanLevelKey, mainAccountType and decorationLoanType all hold "01" and subAccountType holds
     * "02". A caller comparing values cannot tell the three "01" codes apart.
     */
    public static final String salesmanLevelKey;
    public static final String mainAccountType;
    public static final String subAccountType;
    public static final String decorationLoanType;
    /**
     * Unlike the fields above, rentingLoanType and the constants after it are initialized inline,
     * so they are compile-time constants that Java copies into each class that reads them;
     * changing one means recompiling those readers too. Its "02" equals subAccountType.
     */
    public static final String rentingLoanType = "02";
    public static final String customerTypeKey = "KEHULEIXING";
    public static final String yesNoFlagKey = "SHIFOU";
    public static final String fzPaymentKey = "FZPAYMENT";
    public static final String jzPaymentKey = "JZPAYMENT";
    public static final String payWayKey = "PAYWAY";
    public static final String userPayKey = "USERPAY";
    public static final String rentKey = "CHENGZU";
    public static final String ownershipKey = "CHANQUAN";
    public static final String feeKey = "FEN";
    /**
     * fromNewContract and fromEditContract differ ("01" against "02"), so a receiver can tell the
     * two origins apart; firstOptionCode also holds "01" and so compares equal to fromNewContract.
     */
    public static final String fromNewContract = "01";
    public static final String fromEditContract = "02";
    public static final String firstOptionCode = "01";
    /**
     * requestCamera and requestGallery are the distinct ints 1 and 2, so a handler receiving one
     * of them can branch on its value alone.
     */
    public static final int requestCamera = 1;
    public static final int requestGallery = 2;
    /**
     * screenHeight has a setter but no getter in this class, so it is read only as the public
     * field.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * density starts at 1.0 from the static block, not 0, so a caller multiplying by it before
     * setDensity runs gets unscaled values: 16 stays 16.
     */
    public static float density;
    /**
     * The class holds no instance state, so every getter, static or not, reads the same statics
     * whichever way it is reached.
     */
    public static final AppConstants INSTANCE;
    
    /**
     * Private, so INSTANCE is the only instance the class creates.
     */
    private AppConstants() {
    }
    
    /**
     * Static getters like this one are called on the class itself; getDensity below, by contrast,
     * needs INSTANCE.
     */
    public static final String getIsFirstKey() {
        return AppConstants.isFirstKey;
    }
    
    public static final void setDensity(final float density) {
        AppConstants.density = density;
    }
    
    public final float getDensity() {
        return AppConstants.density;
    }
    
    public static final void setScreenWidth(final int screenWidth) {
        AppConstants.screenWidth = screenWidth;
    }
    
    public final int getScreenWidth() {
        return AppConstants.screenWidth;
    }
    
    public static final void setScreenHeight(final int screenHeight) {
        AppConstants.screenHeight = screenHeight;
    }
    
    public static final String getUserIdKey() {
        return AppConstants.userIdKey;
    }
    
    public final String getCommercialIdKey() {
        return AppConstants.commercialIdKey;
    }
    
    public static final String getTokenKey() {
        return AppConstants.tokenKey;
    }
    
    public static final String getSealKey() {
        return AppConstants.sealKey;
    }
    
    public static final String getIsUploadKey() {
        return AppConstants.isUploadKey;
    }
    
    public static final String getPhoneKey() {
        return AppConstants.phoneKey;
    }
    
    public static final String getUsernameKey() {
        return AppConstants.usernameKey;
    }
    
    public static final String getIsOnlineKey() {
        return AppConstants.isOnlineKey;
    }
    
    public static final String getPasswordKey() {
        return AppConstants.passwordKey;
    }
    
    public static final String getIsBankCardKey() {
        return AppConstants.isBankCardKey;
    }
    
    public static final String getIsRealKey() {
        return AppConstants.isRealKey;
    }
    
    public static final String getFqTypeKey() {
        return AppConstants.fqTypeKey;
    }
    
    public static final String getRealNameKey() {
        return AppConstants.realNameKey;
    }
    
    public static final String getEnterpriseNameKey() {
        return AppConstants.enterpriseNameKey;
    }
    
    public final String getLogoPathKey() {
        return AppConstants.logoPathKey;
    }
    
    public final String getUserLevelKey() {
        return AppConstants.userLevelKey;
    }
    
    public static final String getStoreMessageCountKey() {
        return AppConstants.storeMessageCountKey;
    }
    
    public final String getSupportZeroKey() {
        return AppConstants.supportZeroKey;
    }
    
    public final String getSalesmanLevelKey() {
        return AppConstants.salesmanLevelKey;
    }
    
    public final String getMainAccountType() {
        return AppConstants.mainAccountType;
    }
    
    public final String getSubAccountType() {
        return AppConstants.subAccountType;
    }
    
    public static final String getDecorationLoanType() {
        return AppConstants.decorationLoanType;
    }
    
    public static final String getRentingLoanType() {
        return AppConstants.rentingLoanType;
    }
    
    public final String getCustomerTypeKey() {
        return AppConstants.customerTypeKey;
    }
    
    public final String getYesNoFlagKey() {
        return AppConstants.yesNoFlagKey;
    }
    
    public final String getFzPaymentKey() {
        return AppConstants.fzPaymentKey;
    }
    
    public final String getJzPaymentKey() {
        return AppConstants.jzPaymentKey;
    }
    
    public final String getPayWayKey() {
        return AppConstants.payWayKey;
    }
    
    public final String getUserPayKey() {
        return AppConstants.userPayKey;
    }
    
    public final String getRentKey() {
        return AppConstants.rentKey;
    }
    
    public final String getOwnershipKey() {
        return AppConstants.ownershipKey;
    }
    
    public final String getFeeKey() {
        return AppConstants.feeKey;
    }
    
    public final String getFromNewContract() {
        return AppConstants.fromNewContract;
    }
    
    public static final String getFromEditContract() {
        return AppConstants.fromEditContract;
    }
    
    public final String getFirstOptionCode() {
        return AppConstants.firstOptionCode;
    }
    
    public final int getRequestCamera() {
        return AppConstants.requestCamera;
    }
    
    public final int getRequestGallery() {
        return AppConstants.requestGallery;
    }
    
    static {
        // None of these assignments reads another field, so their order does not change any value;
        // the whole block runs once when the class is first initialized.
        isFirstKey = "isFirst";
        userIdKey = "userId";
        commercialIdKey = "commercialId";
        tokenKey = "_token";
        sealKey = "seal";
        isUploadKey = "isUpload";
        phoneKey = "_telphone";
        usernameKey = "username";
        isOnlineKey = "isOnline";
        passwordKey = "pwd";
        isBankCardKey = "isBankCard";
        isRealKey = "isReal";
        fqTypeKey = "fqType";
        realNameKey = "realName";
        enterpriseNameKey = "enterpriseName";
        logoPathKey = "LOGOPATH";
        userLevelKey = "USERLEVAL";
        storeMessageCountKey = "STOREMESSAGECOUNT";
        supportZeroKey = "supportzero";
        salesmanLevelKey = "01";
        mainAccountType = "01";
        subAccountType = "02";
        decorationLoanType = "01";
        AppConstants.density = 1.0f;
        // Created eagerly in the static block, so INSTANCE exists as soon as the class is first
        // used and needs no lazy check.
        INSTANCE = new AppConstants();
    }
}
