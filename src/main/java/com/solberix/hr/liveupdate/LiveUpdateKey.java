package com.solberix.hr.liveupdate;

/**
 * المفتاح العام (ECDSA P-256) الموثوق للتحقق من توقيع الحزم.
 * يُثبَّت هنا في الغلاف المُوقَّع.
 */
public final class LiveUpdateKey {
    /**
     * Decoded by BundleCore.publicKey. Bundles signed with any other key fail verification.
     */
    public static final String PUBLIC_KEY_SPKI_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwZPb50QKmrZWA8pySO6iid13mcUwRzbc8PkCUbsJTHqEmIAgjAEpLXqvXXaKBM/PEb6qtND9JVkiEUb0syd0Gg==";

    private LiveUpdateKey() {}
}
