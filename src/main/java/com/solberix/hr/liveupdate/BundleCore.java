package com.solberix.hr.liveupdate;

import java.io.File;

/**
 * منطق تحديث الواجهة OTA — مستقل عن أندرويد (يقبل مخازن ومسارات بديلة)،
 * والمسجّل يستدعي هذه الدوال مع تجميعاته الحقيقية.
 *
 * دورة الحياة (ملف فوق آخر، بلا دمج، مع كشف الفشل ورجوع آمن):
 *  - accept   : الحزمة تُؤكَّد توقيعاً/تجزئةً ثم تُفك إلى رقم جديد جانبياً (لا تمسّ الحالي)
 *               وتُسجَّل قادمة (pending) لا المستخدمة، ولا تُطبَّق الآن.
 *  - onColdStart : عند بدء التطبيق تُحدَّد الحزمة المعروضة + ترويج pending→trial + كشف
 *                 الفشل من عدم confirm ⇒ سحب ذاتي.
 *  - confirm  : بعد محاولة تحميل ناجحة يُترقّى trial→good.
 */
public final class BundleCore {

    /** مخزن مفاتيح/قيم قابل للاستبدال. */
    public interface Store {
        String get(String key);
        void put(String key, String value); // null = مسح
    }
    /** تحقق أن مسار المجلد صالح/موجود (بدونه يُعامل كفاسد ويُتراجع). */
    public interface PathCheck { boolean test(String serverPath); }
    public static final class Rejected extends Exception {
        public final String code;
        public Rejected(String code, String msg) { super(msg); this.code = code; }
    }

    // ── حدود الحجم ضد انفجار التخزين ──
    public static final long MAX_DOWNLOAD_BYTES = 40L * 1024 * 1024;   // سقف الحزمة المضغوطة
    /**
     * 40 MiB is 41,943,040 bytes and 120 MiB is 125,829,120. The unzipped cap counts bytes
     * actually inflated, not the sizes the entries declare.
     */
    public static final long MAX_UNZIPPED_BYTES = 120L * 1024 * 1024;  // سقف المفكوك (Zip Bomb)
    public static final int MAX_ENTRIES = 3000;

    private BundleCore() {}

    // ── الرسالة الموقّعة للحزمة ──
    static String nz(String s) { return s == null ? "" : s; }
    /**
     * The hash is lowercased so the signed text does not depend on the case it arrives in. For
     * example, seq 7 and minApp 12 give "solberix-bundle:v1:7:12:" followed by 64 hex digits.
     */
    public static String message(long seq, int minApp, String sha256Hex) {
        return "solberix-bundle:v1:" + seq + ":" + minApp + ":" + sha256Hex.toLowerCase();
    }

    // Base64 (standard + url-safe) لفك المفتاح/التوقيع.
    static byte[] b64(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') break;
            int d;
            if (c == '-') c = '+'; else if (c == '_') c = '/';
            d = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(c);
            if (d < 0) { if (Character.isWhitespace(c)) continue; throw new IllegalArgumentException("bad base64"); }
            buf = (buf << 6) | d; bits += 6;
            if (bits >= 8) { bits -= 8; out.write((buf >> bits) & 0xff); }
        }
        return out.toByteArray();
    }

    public static java.security.PublicKey publicKey(String spkiB64) throws Exception {
        byte[] der = b64(spkiB64);
        return java.security.KeyFactory.getInstance("EC")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(der));
    }

    /** يتحقق ECDSA-P256/SHA-256 على الرسالة القياسية. false عند أي خطأ (يُرفض). */
    public static boolean verifySignature(java.security.PublicKey pub, long seq, int minApp,
                                          String sha256Hex, String sigB64) {
        try {
            java.security.Signature sig = java.security.Signature.getInstance("SHA256withECDSA");
            sig.initVerify(pub);
            sig.update(message(seq, minApp, sha256Hex).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return sig.verify(b64(sigB64));
        } catch (Exception e) { return false; }
    }

    /**
     * Returns 64 lowercase hex digits, two per digest byte.
     */
    public static String sha256(File f) throws java.io.IOException {
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(f))) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new java.io.IOException(e); }
    }

    // ── مفاتيح المخزن ──
    // good.seq/good.path = آخر لقطة مُثبتة عومل تحميلها بنجاح
    // pending.seq/pending.path = حزمة مخزّنة جانبياً تنتظر إقلاع بارد تالٍ
    // trial.seq/trial.path = المختبَرة حالياً (وقت الإقلاع) بانتظار تأكيد التحميل

    public static long getLong(Store s, String k) {
        // A missing, empty or unparsable value reads as 0, so 0 means "none" for every seq key.
        // Real bundle seqs must therefore be above 0.
        try { String v = s.get(k); return v == null || v.isEmpty() ? 0 : Long.parseLong(v); }
        catch (NumberFormatException e) { return 0; }
    }
    /** رقم الحزمة المُثبتة أو المختبَرة، وإلا أصل غلاف APK. */
    public static long currentSeq(Store s, long builtinSeq) {
        // For example, builtin 5, good 7 and no trial gives 7. A pending bundle does not count
        // until it boots.
        return Math.max(builtinSeq, Math.max(getLong(s, "good.seq"), getLong(s, "trial.seq")));
    }
    /** الأحدث المعروف (بما فيه المخزّن المنتظر). */
    public static long highestKnownSeq(Store s, long builtinSeq) {
        return Math.max(currentSeq(s, builtinSeq), getLong(s, "pending.seq"));
    }

    /**
     * The set keeps the stored order and drops duplicates. Nothing ever removes an entry, so a
     * blocked seq stays refused until the store is cleared.
     */
    public static java.util.Set<String> blocked(Store s) {
        java.util.Set<String> set = new java.util.LinkedHashSet<>();
        String v = s.get("blocked");
        if (v != null) for (String t : v.split(",")) if (!t.isEmpty()) set.add(t);
        return set;
    }
    static void block(Store s, long seq) {
        java.util.Set<String> set = blocked(s);
        set.add(Long.toString(seq));
        StringBuilder b = new StringBuilder();
        for (String t : set) { if (b.length() > 0) b.append(','); b.append(t); }
        s.put("blocked", b.toString());
    }

    /** event: binary_reset | applied_trial | rolled_back | none ؛ serverPath: فارغ=استخدم الأصل. */
    public static final class Boot {
        public final String serverPath;
        public final String event;
        public final long seq;
        Boot(String serverPath, String event, long seq) {
            this.serverPath = serverPath; this.event = event; this.seq = seq;
        }
    }

    /**
     * يُنفَّذ عند بدء التطبيق (قبل تحميل الجسر). fingerprint = بصمة نسخة الغلاف؛
     * تغيّرها يُبطل كل الحزم السابقة.
     */
    public static Boot onColdStart(Store s, String fingerprint, long builtinSeq,
                                   PathCheck exists, PathAction deleteDir) {
        // 1) ترقية/تحديث APK → أبطل كل التحديثات السابقة (الغلاف الجديد هو الصحيح).
        if (!fingerprint.equals(s.get("binary"))) {
            for (String k : new String[]{"good.path", "pending.path", "trial.path"}) {
                String path = s.get(k);
                if (path != null && !path.isEmpty()) deleteDir.accept(path);
            }
            for (String k : new String[]{"good.seq", "good.path", "pending.seq", "pending.path",
                    "trial.seq", "trial.path"}) s.put(k, null);
            s.put("binary", fingerprint);
            return new Boot("", "binary_reset", builtinSeq);
        }

        String goodPath = nz(s.get("good.path"));
        // This check runs before the trial step so that a rollback never returns a path that no
        // longer exists.
        if (!goodPath.isEmpty() && !exists.test(goodPath)) { // مسار المُثبت مفقود/فاسد ⇒ امسحه
            s.put("good.path", null); s.put("good.seq", null); goodPath = "";
        }

        // 2) تحميل سابق لم يُؤكَّد ⇒ سحب ذاتي + حظر + الرجوع للمُثبت.
        long trialSeq = getLong(s, "trial.seq");
        // A trial still set at cold start means the previous boot never reached confirm, so that
        // boot is treated as failed. The returned seq is the rolled-back bundle, not the one now
        // shown.
        if (trialSeq > 0) {
            block(s, trialSeq);
            // An empty path can reach deleteDir here, so the PathAction must accept "".
            deleteDir.accept(nz(s.get("trial.path")));
            s.put("trial.seq", null); s.put("trial.path", null);
            return new Boot(goodPath, "rolled_back", trialSeq);
        }

        // 3) حزمة جديدة مخزّنة جانبياً ⇒ ترقية pending→trial لهذا الإقلاع.
        long pendingSeq = getLong(s, "pending.seq");
        String pendingPath = nz(s.get("pending.path"));
        if (pendingSeq > 0) {
            // Pending is cleared before the checks, so a refused bundle is never tried again on a
            // later boot.
            s.put("pending.seq", null); s.put("pending.path", null);
            long floor = Math.max(builtinSeq, getLong(s, "good.seq"));
            if (pendingSeq > floor && !blocked(s).contains(Long.toString(pendingSeq))
                    && exists.test(pendingPath)) {
                s.put("trial.seq", Long.toString(pendingSeq));
                s.put("trial.path", pendingPath);
                return new Boot(pendingPath, "applied_trial", pendingSeq);
            } else {
                deleteDir.accept(pendingPath); // قديم/محظور/فاسد → تجاهل ونظّف
                // يقع للأسفل لعرض المُثبت
            }
        }

        // 4) المُثبت ليس أحدث من الغلاف ⇒ ينتهي وتنظَّف مجلداته ويُعرض الأصل.
        if (getLong(s, "good.seq") > 0 && getLong(s, "good.seq") <= builtinSeq) {
            deleteDir.accept(goodPath);
            s.put("good.seq", null); s.put("good.path", null);
            return new Boot("", "none", builtinSeq);
        }
        return new Boot(goodPath, "none", getLong(s, "good.seq"));
    }

    /** يُنادى بعد تحميل ناجح — يُرقّي trial→good (الإقلاع صار مؤكَّداً). */
    public static String confirm(Store s) {
        long trialSeq = getLong(s, "trial.seq");
        if (trialSeq == 0) return null; // الإقلاع كان من الأصل — لا شيء لترقيته
        // The old path is read before good.path is overwritten. The caller deletes the returned
        // folder.
        String oldGood = nz(s.get("good.path"));
        s.put("good.seq", Long.toString(trialSeq));
        s.put("good.path", s.get("trial.path"));
        s.put("trial.seq", null); s.put("trial.path", null);
        return oldGood.isEmpty() ? null : oldGood; // المُثبت السابق ليُنظَّف
    }

    /** سحب فوري للحزمة المختبَرة مع حظرها، ويعيد مسار المُثبت. */
    public interface PathAction { void accept(String serverPath); }
    public static String rollbackNow(Store s, PathAction deleteDir) {
        long trialSeq = getLong(s, "trial.seq");
        if (trialSeq == 0) return nz(s.get("good.path"));
        // Blocking makes accept refuse this seq if the server offers it again.
        block(s, trialSeq);
        deleteDir.accept(nz(s.get("trial.path")));
        s.put("trial.seq", null); s.put("trial.path", null);
        return nz(s.get("good.path"));
    }

    /**
     * بوابة قبول الحزمة الواردة: رتبة → حظر → نواة → حجم مضغوط → SHA-256 → ECDSA →
     * فك (مقاوم لـ zip-slip + سقف مفكوك) → فحوص محتوى → تسجيلها pending. لا تلمس الحالي مطلقاً.
     * يرمي Rejected بكود + رسالة عربية.
     */
    public static String accept(Store s, java.security.PublicKey pub,
                                long builtinSeq, int nativeVersionCode,
                                long seq, int minAppVersionCode, String sha256Hex,
                                String sigB64, File zip, File bundlesDir) throws Rejected, java.io.IOException {
        // The cheap checks run first. The file is hashed only after them, and the signature is
        // checked only once the hash matches.
        if (seq <= currentSeq(s, builtinSeq))
            throw new Rejected("OLDER", "الحزمة ليست أحدث من الشاشات الحالية");
        if (blocked(s).contains(Long.toString(seq)))
            throw new Rejected("BLOCKED", "حزمة فشلت سابقاً");
        if (minAppVersionCode > nativeVersionCode)
            throw new Rejected("NEEDS_APK", "الحزمة تحتاج نسخة تطبيق أحدث");
        if (zip.length() > MAX_DOWNLOAD_BYTES)
            throw new Rejected("TOO_BIG", "حجم الحزمة أكبر من المسموح");
        String hex = sha256(zip);
        if (sha256Hex == null || !hex.equalsIgnoreCase(sha256Hex))
            throw new Rejected("HASH_MISMATCH", "الملف لا يطابق البصمة الموقّعة (تالف أو معدّل)");
        // The signature covers the locally computed hash together with seq and minApp, so none of
        // those can be altered without breaking it.
        if (!verifySignature(pub, seq, minAppVersionCode, hex, sigB64))
            throw new Rejected("BAD_SIGNATURE", "توقيع الحزمة غير صحيح");

        File stage = new File(bundlesDir, seq + ".tmp");
        File dest = new File(bundlesDir, Long.toString(seq));
        // Leftovers from an earlier attempt are cleared. Unpacking into "<seq>.tmp" and then
        // renaming means a half-unpacked folder is never left under the final name.
        deleteRecursive(stage); deleteRecursive(dest);
        try {
            unzipSafe(zip, stage);
            File index = new File(stage, "index.html");
            File meta = new File(stage, "bundle.json");
            if (!index.isFile() || index.length() == 0)
                throw new Rejected("NO_INDEX", "الحزمة بلا index.html");
            if (!meta.isFile()) throw new Rejected("NO_META", "الحزمة بلا bundle.json");
            String metaText = new String(readAll(meta), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\"seq\"\\s*:\\s*(\\d+)").matcher(metaText);
            // Only the first "seq" match is read. A digit run too long for a long throws
            // NumberFormatException and ends up as CORRUPT.
            if (!m.find() || Long.parseLong(m.group(1)) != seq)
                throw new Rejected("SEQ_MISMATCH", "رقم الحزمة داخلها لا يطابق الموقّع");
            if (!stage.renameTo(dest)) throw new java.io.IOException("rename failed");
        } catch (Rejected | java.io.IOException e) {
            deleteRecursive(stage); throw e;
        } catch (RuntimeException e) {
            deleteRecursive(stage);
            // أي استثناء غير متوقع (مثل رقم seq خارج المدى) ⇒ الحزمة تالفة.
            throw new Rejected("CORRUPT", "الحزمة تالفة");
        }
        // تنظيف حزمة قديمة كانت جاهزة ثم استُبدلت (حتى لا تتراكم مجلدات يتيمة).
        String priorPending = s.get("pending.path");
        // When the same seq is accepted again, dest equals the prior pending path and must not be
        // deleted.
        if (priorPending != null && !priorPending.isEmpty() && !priorPending.equals(dest.getPath()))
            deleteRecursive(new File(priorPending));
        s.put("pending.seq", Long.toString(seq));
        s.put("pending.path", dest.getPath());
        return dest.getPath();
    }

    /** فك آمن: يتحقق أن كل إدخال داخل الوجهة (منع zip-slip) + سقف للمفكوك + سقف إدخالات. */
    static void unzipSafe(File zip, File destDir) throws java.io.IOException, Rejected {
        // mkdirs returns false for an existing folder, so the existence check keeps a leftover
        // empty folder usable.
        if (!destDir.mkdirs() && !destDir.isDirectory()) throw new java.io.IOException("mkdir failed");
        // The trailing separator stops a sibling such as "7.tmpx" from passing the prefix test.
        String base = destDir.getCanonicalPath() + File.separator;
        boolean any = false;
        try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(
                new java.io.BufferedInputStream(new java.io.FileInputStream(zip)))) {
            java.util.zip.ZipEntry e;
            byte[] buf = new byte[65536];
            long total = 0; int count = 0;
            while ((e = zin.getNextEntry()) != null) {
                any = true;
                if (++count > MAX_ENTRIES) throw new Rejected("TOO_MANY", "عدد ملفات الحزمة أكبر من المسموح");
                File out = new File(destDir, e.getName());
                if (!out.getCanonicalPath().startsWith(base))
                    throw new Rejected("PATH_ESCAPE", "مسار خارج مجلد الحزمة");
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile(); if (parent != null) parent.mkdirs();
                // A repeated entry name overwrites the earlier file. Its bytes still count toward
                // the total.
                try (java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        total += n;
                        if (total > MAX_UNZIPPED_BYTES)
                            throw new Rejected("TOO_BIG", "حجم الحزمة بعد الفك أكبر من المسموح");
                        os.write(buf, 0, n);
                    }
                }
            }
        } catch (java.io.IOException ioe) {
            throw new Rejected("CORRUPT", "الحزمة تالفة");
        }
        // An archive with no entries is refused.
        if (!any) throw new Rejected("CORRUPT", "الحزمة فارغة أو تالفة");
    }

    static byte[] readAll(File f) throws java.io.IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    public static void deleteRecursive(File f) {
        // Null or missing input is a no-op. Failed deletes are ignored.
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }
}
