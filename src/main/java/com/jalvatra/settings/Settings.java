/*
 * Read access to account, network, NAT traversal, media, notification and UI preferences, plus
 * setters for values that change at runtime: log sender email, avatar change marker, presence
 * status and voicemail. Nested helpers give a mutable width and height pair for the video size,
 * the ask, audio and video call mode constants, and lookups that turn SRTP mode and transport
 * codes into display names.
 */
package com.jalvatra.settings;

public interface Settings {

    String getUsername();
    int getPort();
    String getPassword();
    String getLogin();
    String getSipServer();
    String getServer();
    String getDisplayName();
    String getAuthUsername();
    String getOutboundProxy();
    int getStunMode();
    String getCodecs();
    boolean isEncryptionEnabled();
    boolean isTurnEnabled();
    String getTurnServer();
    String getCountryCode();
    String getTurnUsername();
    String getTurnPassword();
    boolean isContactRewriteAllowed();
    boolean isServiceAutoStart();
    boolean isVibrationEnabled();
    boolean isKeyTonesEnabled();
    boolean isSystemCallLogSyncEnabled();
    int getDefaultCall();
    int getVideoFrameRate();
    /**
     * Width and height come back together in one IntPair rather than through two getters.
     */
    IntPair getVideoSize();
    int getVideoBitRate();
    int getDefaultCamera();
    boolean isVideoPreviewFlipFix();
    int getDtmfMode();
    int getSrtpMode();
    int getEncryptionType();
    int getMessageFormat();
    String getPresenceStatus();
    boolean isIpv6();
    boolean isAccountActive();
    String getUserAgent();
    boolean isFirstAvatarCheck();
    public String getLogSenderEmail();

    void setLogSenderEmail(String email);
    String getAvatarLastChange();
    void setAvatarLastChange(String lastChange);
    boolean isAvatarFirstCheckDone();
    void setPresenceStatus(String status);
    void setVoicemailEmail(String email);
    String getVoicemailEmail();
    void setVoicemailEnabled(boolean b);
    boolean isVoicemailEnabled();
    /**
     * The boxed return type can carry null, unlike the primitive boolean getters, so callers that
     * unbox must allow for it.
     */
    Boolean getPushNotificationsEnabled();
    Boolean getPopUpNotificationsEnabled();
    String getRegistrationUsername();
    boolean isCallWaiting();
    boolean isDefaultSmsRingtone();
    boolean useDefaultServerForOwnNumber();
    boolean isVideoTabletFix();
    boolean wasIntroShown();
    boolean useDefaultServerForOtherNumbers();

    /**
     * Plain holder with public mutable fields; a caller that changes width or height changes that
     * instance for every holder of it.
     */
    public static class IntPair {
        public IntPair(int width, int height) {
            this.width = width;
            this.height = height;
        }
        public int width;
        public int height;
    }
    public static class VideoCallMode {
        public static final int ASK = 0;
        public static final int VIDEO = 2;
        public static final int AUDIO = 1;
    }
    public static class SrtpModes {
        /**
         * Codes 0 to 3 map to NONE, SRTP_OPTIONAL, SRTP_REQUIRED and ZRTP; any other value gives
         * "Unknown".
         */
        public static String getName(int mode) {
            switch (mode) {
            case 0:
                return "NONE";
            case 1:
                return "SRTP_OPTIONAL";
            case 2:
                return "SRTP_REQUIRED";
            case 3:
                return "ZRTP";
            default:
                return "Unknown";
            }
        }
    }
    public static class TransportNames {

        /**
         * Transport codes: 0 is UDP, 1 is TCP, 2 is TLS, and any other value gives "Unknown".
         */
        public static String getName(int transport) {
            switch (transport) {
            case 0:
                return "UDP";
            case 1:
                return "TCP";
            case 2:
                return "TLS";
            default:
                return "Unknown";
            }
        }
        /**
         * Matching is case-sensitive and done on the literal, so null or any name other than "TLS"
         * or "TCP" falls through to "0".
         */
        public static String getCode(String transport) {
            if ("TLS".equals(transport)) {
                return "2";
            } else if ("TCP".equals(transport)) {
                return "01";
            }
            return "0";
        }
    }

}
