/*
 * Holds the integer result and error codes for companion-util operations and moves raw detail
 * codes into one negative detail-code space. Public constants report the outcome of an operation.
 * Package-private ERROR_DETAIL_ values give finer reasons and pass through convertErrorCode.
 */
package com.ralverio.companionutil;

public class CompanionUtilResult {
    /**
     * RESULT_CANCELED (0) and RESULT_OK (-1) use the same values as Android's Activity result
     * codes, so success is negative and cancel is zero, while the errors below are positive.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK       = -1;
    public static final int ERROR_BIND_FAILED = 2;
    public static final int ERROR_SESSION_FAILED = 3;
    public static final int ERROR_NOT_BIND = 4;
    public static final int ERROR_INVALID_PARAM = 5;
    public static final int ERROR_UNKNOWN = 100;
    
    /**
     * Package-private, and just past ERROR_UNKNOWN (100), so it can't be mistaken for any public
     * result code.
     */
    static final int RETRY_DISCOVERY = 101;
    
    /**
     * ERROR_DETAIL_NONE is the only non-negative detail code; each other one below has its top bit
     * set, so convertErrorCode returns it unchanged.
     */
    static final int ERROR_DETAIL_NONE = 0;
    static final int ERROR_DETAIL_NETWORK_DISCONNECTED = -2131228669;
    static final int ERROR_DETAIL_NO_RESPONSE          = -2131228670;
    static final int ERROR_DETAIL_NO_NETWORK           = -2131228671;
    static final int ERROR_DETAIL_BUSY                 = -2131230719;
    static final int ERROR_DETAIL_CLIENT_MUST_UPDATE   = -2131230718;
    static final int ERROR_DETAIL_SERVER_OBSOLETE      = -2131230717;
    static final int ERROR_DETAIL_AUTH_FAILURE         = -2131230714;
    static final int ERROR_DETAIL_NO_MEMORY             = -2131230715;
    static final int ERROR_DETAIL_MAX_USER              = -2131230713;
    static final int ERROR_DETAIL_PROHIBITED            = -2131230711;
    static final int ERROR_DETAIL_ALREADY_CONNECTED_SYSCOMP = -2131230712;
    static final int ERROR_DETAIL_NOT_AUTHENTICATED         = -2131230709;
    static final int ERROR_DETAIL_NO_SUCH_GAME              = -2131230708;
    static final int ERROR_DETAIL_DOWNLOADING               = -2131230707;
    static final int ERROR_DETAIL_INVALID_PARAMETER         = -2131230706;
    static final int ERROR_DETAIL_NO_CLIENT                 = -2131230705;
    static final int ERROR_DETAIL_BOOTING                   = -2131230704;
    static final int ERROR_DETAIL_ALREADY_CONNECTED_GAMECOMP = -2131230703;
    static final int ERROR_DETAIL_ANOTHER_USER_IS_ACTIVE     = -2131230702;
    static final int ERROR_DETAIL_OSK_USED_BY_ANOTHER_USER   = -2131230701;
    static final int ERROR_DETAIL_NO_LOCAL_ACCOUNT           = -2131230699;
    static final int ERROR_DETAIL_PIN_IS_NEEDED              = -2131230700;
    static final int ERROR_DETAIL_PASSCODE_IS_NEEDED         = -2131230698;
    static final int ERROR_DETAIL_TOO_MANY_REGISTERED_DEVICES  = -2131230694;
    static final int ERROR_DETAIL_ALREADY_LOGGED_OUT           = -2131230693;
    static final int ERROR_DETAIL_PIN_IS_UNMATCHED             = -2131230697;
    static final int ERROR_DETAIL_PASSCODE_IS_UNMATCHED        = -2131230696;
    static final int ERROR_DETAIL_LOGIN_MGR_BUSY               = -2131230690;
    static final int ERROR_DETAIL_SIGNIN_LOGIN_GENERIC         = -2131227903;
    static final int ERROR_DETAIL_SIGNIN_OAUTH_GENERIC         = -2131228159;
    static final int ERROR_DETAIL_INTERNAL_ERROR               = -2131228415;
    /**
     * Its top bit is set, so any code ORed with it becomes a negative int.
     */
    static final int ERROR_DETAIL_MASK                         = 0x80f80000;
    
    
    
 
    /**
     * Only codes whose top four bits are zero are rewritten: the low 28 bits are ORed with
     * ERROR_DETAIL_MASK. For example, 0x00000123 becomes 0x80F80123. Zero becomes the mask itself,
     * not ERROR_DETAIL_NONE. Bits that overlap the mask merge, so 0x00080001 gives 0x80F80001, the
     * same as 0x00000001.
     */
    static int convertErrorCode(int code) {
        // codes without a top nibble get the companion-util error prefix
        if ((code & 0xf0000000) == 0) {
            code = (code & 0x0fffffff) | ERROR_DETAIL_MASK;
        }
        return code;
    }

 }
