package com.veltalia.online.config;

/**
 * Process-wide holder of key names and fixed code strings, reached through INSTANCE. The mutable
 * fields (density, selectedIndex, pendingIndex) are plain statics shared by every caller, with no
 * locking around them.
 */
public final class AppConstants
{
    /**
     * These keys are assigned in the static block below rather than inline, so they are not
     * compile-time constants and callers always read them through the getters.
     */
    private static final String isFirstKey;
    private static final String userIdKey;
    private static final String commercialIdKey;
    private static final String tokenKey;
    private static final String sealKey;
    private static final String isUploadKey;
    private static final String phoneKey;
    private static final String usernameKey;
    private static final String isOnlineKey;
    private static final String passwordKey;
    private static final String isBankCardKey;
    private static final String isRealKey;
    private static final String fqTypeKey;
    private static final String realNameKey;
    private static final String enterpriseNameKey;
    private static final String logoPathKey;
    private static final String userLevelKey;
    private static final String storeMessageCountKey;
    private static final String supportZeroKey;
    /**
     * statusCodeA, statusCodeB and statusCodeD all hold "01" and statusCodeC holds "02". A caller
     * comparing values cannot tell A, B and D apart.
     */
    private static final String statusCodeA;
    private static final String statusCodeB;
    private static final String statusCodeC;
    private static final String statusCodeD;
    /**
     * Inline literals from here down are compile-time constants, and their getters return them
     * unchanged.
     */
    private static final String loanTypeCode = "02";
    private static final String customerTypeKey = "KEHULEIXING";
    private static final String yesNoFlagKey = "SHIFOU";
    private static final String fzPaymentKey = "FZPAYMENT";
    private static final String jzPaymentKey = "JZPAYMENT";
    private static final String payWayKey = "PAYWAY";
    private static final String userPayKey = "USERPAY";
    private static final String rentKey = "CHENGZU";
    private static final String ownershipKey = "CHANQUAN";
    private static final String feeKey = "FEN";
    private static final String codeTypeOne = "01";
    private static final String codeTypeTwo = "02";
    private static final String codeDefault = "01";
    private static final int valueOne = 1;
    private static final int valueTwo = 2;
    /**
     * Both indexes start at 0 until a setter runs.
     */
    private static int selectedIndex;
    private static int pendingIndex;
    /**
     * Holds 1.0f from the static block until setDensity is first called.
     */
    private static float density;
    /**
     * Created last in the static block, so every key above is already assigned by the time a
     * caller can reach INSTANCE.
     */
    public static final AppConstants INSTANCE;
    
    /**
     * Private, so INSTANCE is the only instance.
     */
    private AppConstants() {
    }
    
    public final String getIsFirstKey() {
        return AppConstants.isFirstKey;
    }
    
    /**
     * Overwrites the value for every caller with no range check, so 0 or a negative value is
     * stored as given.
     */
    public final void setDensity(final float density) {
        AppConstants.density = density;
    }
    
    public final float getDensity() {
        return AppConstants.density;
    }
    
    public final void setSelectedIndex(final int selectedIndex) {
        AppConstants.selectedIndex = selectedIndex;
    }
    
    public final int getSelectedIndex() {
        return AppConstants.selectedIndex;
    }
    
    public final void setPendingIndex(final int pendingIndex) {
        AppConstants.pendingIndex = pendingIndex;
    }
    
    public final String getUserIdKey() {
        return AppConstants.userIdKey;
    }
    
    public final String getCommercialIdKey() {
        return AppConstants.commercialIdKey;
    }
    
    public final String getTokenKey() {
        return AppConstants.tokenKey;
    }
    
    public final String getSealKey() {
        return AppConstants.sealKey;
    }
    
    public final String getIsUploadKey() {
        return AppConstants.isUploadKey;
    }
    
    public final String getPhoneKey() {
        return AppConstants.phoneKey;
    }
    
    public final String getUsernameKey() {
        return AppConstants.usernameKey;
    }
    
    public final String getIsOnlineKey() {
        return AppConstants.isOnlineKey;
    }
    
    public final String getPasswordKey() {
        return AppConstants.passwordKey;
    }
    
    public final String getIsBankCardKey() {
        return AppConstants.isBankCardKey;
    }
    
    public final String getIsRealKey() {
        return AppConstants.isRealKey;
    }
    
    public final String getFqTypeKey() {
        return AppConstants.fqTypeKey;
    }
    
    public final String getRealNameKey() {
        return AppConstants.realNameKey;
    }
    
    public final String getEnterpriseNameKey() {
        return AppConstants.enterpriseNameKey;
    }
    
    public final String getLogoPathKey() {
        return AppConstants.logoPathKey;
    }
    
    public final String getUserLevelKey() {
        return AppConstants.userLevelKey;
    }
    
    public final String getStoreMessageCountKey() {
        return AppConstants.storeMessageCountKey;
    }
    
    public final String getSupportZeroKey() {
        return AppConstants.supportZeroKey;
    }
    
    public final String getStatusCodeA() {
        return AppConstants.statusCodeA;
    }
    
    public final String getStatusCodeB() {
        return AppConstants.statusCodeB;
    }
    
    public final String getStatusCodeC() {
        return AppConstants.statusCodeC;
    }
    
    public final String getStatusCodeD() {
        return AppConstants.statusCodeD;
    }
    
    public final String getLoanTypeCode() {
        return AppConstants.loanTypeCode;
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
    
    public final String getCodeTypeOne() {
        return AppConstants.codeTypeOne;
    }
    
    public final String getCodeTypeTwo() {
        return AppConstants.codeTypeTwo;
    }
    
    public final String getCodeDefault() {
        return AppConstants.codeDefault;
    }
    
    public final int getValueOne() {
        return AppConstants.valueOne;
    }
    
    public final int getValueTwo() {
        return AppConstants.valueTwo;
    }
    
    static {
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
        statusCodeA = "01";
        statusCodeB = "01";
        statusCodeC = "02";
        statusCodeD = "01";
        // Sets the starting density before INSTANCE is created.
        AppConstants.density = 1.0f;
        INSTANCE = new AppConstants();
    }
}
