package co.garlador.garlador;

/**
 * Tracks the eight character referral code prefix, which is combined with a
 * generated suffix to form a {@link ReferralCode}. The stored prefix is read
 * from the application's preferences.
 */

class ReferralManager implements ReferralCodeParser {
    private String code;
    private ReferralCode referralCode;

    /**
     * Instantiates a {@link ReferralManager}, which loads the stored
     * referral code.
     */
    public ReferralManager() {
        this(ServiceLocator.getInstance().getPreferences()
                .getString("garlador-referral-link", null));
    }

    /**
     * Instantiates a {@link ReferralManager} with a given referral
     * prefix code.
     */
    public ReferralManager(String code) {
        setCode(code);
    }

    /**
     * Produces the four-character suffix; a full code is the eight-character prefix plus this
     * suffix, twelve characters in all.
     */
    private String generateCode() {
        return Utils.randomString(4);
    }

    /**
     * Generates a new referral code for sharing with other users.
     *
     * @return A ReferralCode object.
     */
    public ReferralCode generateReferralCode() {
        String newSuffix = generateCode();

        referralCode = new ReferralCode(code, newSuffix);
        return referralCode;
    }

    /**
     * Parses a referral code string into a ReferralCode object.
     *
     * @return A ReferralCode object, or null if the string is shorter than eight characters.
     */
    public ReferralCode parseReferralCode(String longCode) {
        // The first eight characters become the prefix and the rest the suffix; "ABCDEFGHxyz1"
        // gives "ABCDEFGH" and "xyz1". Exactly eight characters gives an empty suffix.
        if (longCode == null || longCode.length() < 8) {
            return null;
        }
        String code = longCode.substring(0, 8);
        String suffix = longCode.substring(8);

        return new ReferralCode(code, suffix);
    }

    /**
     * Gets the {@link ReferralCode}.
     * A new code is generated on first access.
     */
    public ReferralCode getReferralCode() {
        if (referralCode == null) {
            referralCode = generateReferralCode();
        }

        return referralCode;
    }

    /**
     * Stores a referral code prefix if it has exactly eight characters.
     */
    public void setCode(String value) {
        // Values of any other length, and null, are ignored and the previous prefix stays.
        if (value != null && value.length() == 8) {
            code = value;
        }
    }

    /**
     * Resets the stored referral code.
     */
    public void clearCode() {
        // Storing null in preferences makes the no-argument constructor start without a prefix
        // next time.
        code = null;
        ServiceLocator.getInstance()
                .getPreferences()
                .edit()
                .putString("garlador-referral-link", code)
                .apply();
    }
}
