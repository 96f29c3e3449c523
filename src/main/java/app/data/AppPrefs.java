/*
 * Reads and writes app settings as static calls over the default SharedPreferences of the
 * application context. Every setter opens its own editor and commits synchronously before
 * returning. Several keys (vocabulary and image list versions, last notebook, license) get the
 * current default note type appended, so they hold one value per language, and changing the
 * default note type changes which stored value later calls see. The login password is stored
 * encrypted through AesCipher and decrypted on read. initDefaults performs first-run setup, and
 * isInitialed reports whether it has been recorded.
 */
package app.data;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bradedex.xz_cidao.CiDaoApplication;
import app.data.crypto.AesCipher;

import java.util.Locale;
import java.util.UUID;

public class AppPrefs {
	/**
	 * These strings are the names stored on the device, so renaming one makes values already saved
	 * under the old name unreachable and the getters fall back to their defaults.
	 */
	private static final String initialedKey = "isInitialed";
	private static final String lastNotebookKey = "lastNotebook";
	private static final String vocListVersionKey = "vocListVersion";
	private static final String imgListVersionKey = "imgListVersion";
	/**
	 * One fixed key per supported note type; setPrepared and isPrepared pick among these five by
	 * matching the current default note type.
	 */
	private static final String enPreparedKey = "en_PreparedTag";
	private static final String frPreparedKey = "fr_PreparedTag";
	private static final String jpnPreparedKey = "jpn_PreparedTag";
	private static final String rusPreparedKey = "rus_PreparedTag";
	private static final String dePreparedKey = "de_PreparedTag";
	private static final String defaultNoteTypeKey = "defaultNoteTypeTag";
	private static final String identifyMkeyKey = "identifyMkeyTag";
	private static final String licenseKey = "licenseTag";
	private static final String licenseEmailKey = "licenseEmailTag";

	private static final String reciteRecallTimeKey = "reciteRecallTimeTag";
	private static final String reciteReadTimeKey = "reciteReadTimeTag";
	private static final String loopIntervalKey = "loopIntervalTag";
	private static final String showImageKey = "showImageTag";
	private static final String reciteTutorShowedKey = "reciteTutorShowedTag";
	private static final String listHintShowedKey = "listHintShowedTag";

	// Users
	private static final String userEmailKey = "user_email";
	private static final String userPasswordKey = "user_password";
	/**
	 * Used as the key material for both AesCipher.encrypt and AesCipher.decrypt, so changing it
	 * leaves previously saved passwords undecryptable and getPassword then returns "".
	 */
	private static final String cipherSeed = "CIPHER_SEED_PLACEHOLDER";

	/**
	 * Returns "" both when no password is stored and when decryption throws, so callers cannot
	 * tell a missing password from an unreadable one.
	 */
	public static String getPassword() {
		SharedPreferences prefs = getPrefs();
		String encryptedPassword = prefs.getString(userPasswordKey, "");

		if (encryptedPassword.length() > 0) {
			try {
				return AesCipher.decrypt(cipherSeed, encryptedPassword);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	private static SharedPreferences getPrefs() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(CiDaoApplication.getAppContext());
		return prefs;
	}

	/**
	 * Writes empty strings rather than removing the keys, which getSavedEmail and getPassword
	 * report exactly as if nothing had ever been saved.
	 */
	public static void clearCredentials() {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(userEmailKey, "");
		editor.putString(userPasswordKey, "");
		editor.commit();
	}

	/** Set current default language. */
	public static void setDefaultNoteType(String nbType) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(defaultNoteTypeKey, nbType);
		editor.commit();
	}

	public static void setShowImage(boolean show) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(showImageKey, show);
		editor.commit();
	}

	/** Set image list version. */
	public static void setImgListVersion(int version) {
		SharedPreferences.Editor editor = getPrefs().edit();
		// For example, with default note type "en" the key becomes "imgListVersionen", separate
		// from "imgListVersionjpn".
		editor.putInt(imgListVersionKey + getDefaultNoteType(), version);
		editor.commit();
	}

	/** Set whether the app has been initialized. */
	public static void setInitialed(boolean initialed) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(initialedKey, initialed);
		editor.commit();
	}

	/** Set whether the notebook of the current language is prepared. */
	public static void setPrepared(boolean prepared) {
		String nbType = AppPrefs.getDefaultNoteType();
		SharedPreferences.Editor editor = getPrefs().edit();
		if (nbType.equals("en")) {
			editor.putBoolean(enPreparedKey, prepared);
		} else if (nbType.equals("fr")) {
			editor.putBoolean(frPreparedKey, prepared);
		} else if (nbType.equals("jpn")) {
			editor.putBoolean(jpnPreparedKey, prepared);
		} else if (nbType.equals("rus")) {
			editor.putBoolean(rusPreparedKey, prepared);
		} else if (nbType.equals("de")) {
			editor.putBoolean(dePreparedKey, prepared);
		} else {
			String message = "Error getDefaultNoteType: " + nbType;
		}
		editor.commit();
	}

	public static void setLastNotebook(String notebook) {
		SharedPreferences.Editor editor = getPrefs().edit();
		// With default note type "jpn" this stores under "lastNotebookjpn", so each language
		// remembers its own last notebook.
		editor.putString(lastNotebookKey + getDefaultNoteType(), notebook);
		editor.commit();
	}

	public static void setLicense(String license) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(licenseKey + getDefaultNoteType(), license);
		editor.commit();
	}

	public static void setListHintShowed(boolean showed) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(listHintShowedKey, showed);
		editor.commit();
	}

	public static void setLoopInterval(int recallTime) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(loopIntervalKey, recallTime);
		editor.commit();
	}

	/**
	 * Writes the license for any language without changing the default note type; when nbType
	 * equals the current default it hits the same key setLicense uses.
	 */
	public static void setLicenseFor(String nbType, String license) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(licenseKey + nbType, license);
		editor.commit();
	}

	public static void setReciteReadTime(int readTime) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(reciteReadTimeKey, readTime);
		editor.commit();
	}

	public static void setReciteRecallTime(int recallTime) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(reciteRecallTimeKey, recallTime);
		editor.commit();
	}

	public static void setReciteTutorShowed(boolean showed) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(reciteTutorShowedKey, showed);
		editor.commit();
	}

	public static void setVocListVersion(int version) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(vocListVersionKey + getDefaultNoteType(), version);
		editor.commit();
	}

	/**
	 * Encryption runs before anything is put, so if it throws neither the email nor the password
	 * is written and the exception is only printed.
	 */
	public static void saveCredentials(String email, String password) {
		try {
			SharedPreferences.Editor editor = getPrefs().edit();
			String encryptedPassword;
			encryptedPassword = AesCipher.encrypt(cipherSeed, password);
			editor.putString(userEmailKey, email);
			editor.putString(userPasswordKey, encryptedPassword);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * App version that is set in AndroidManifest's version name.
	 * 
	 * @return like 0.352
	 */
	public static String getAppVersion() {
		String ver;
		try {
			PackageInfo ai;
			ai = CiDaoApplication.getAppContext().getPackageManager().getPackageInfo(
					CiDaoApplication.getAppContext().getPackageName(), 0);

			ver = ai.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			ver = "0.352";
		}
		return ver;
	}

	/** General language. */
	public static String getDefaultNoteType() {
		SharedPreferences prefs = getPrefs();
		return prefs.getString(defaultNoteTypeKey, "jpn");
	}

	/**
	 * Maps en to 1, fr to 2, jpn to 3, de to 4 and rus to 5; any other stored value falls back to
	 * 1, the same id as "en".
	 */
	public static int getNoteTypeId() {
		int id = 1;
		String nbType = AppPrefs.getDefaultNoteType();
		if (nbType.equals("en")) {
			id = 1;
		} else if (nbType.equals("fr")) {
			id = 2;
		} else if (nbType.equals("jpn")) {
			id = 3;
		} else if (nbType.equals("rus")) {
			id = 5;
		} else if (nbType.equals("de")) {
			id = 4;
		}
		return id;
	}

	public static boolean isShowImage() {
		// Images are shown by default until setShowImage(false) is stored.
		return getPrefs().getBoolean(showImageKey, true);
	}

	/** Get saved image list version number. */
	public static int getImgListVersion() {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(imgListVersionKey + getDefaultNoteType(), 0);
	}

	/** Get last visited notebook. */
	public static String getLastNotebook() {
		SharedPreferences prefs = getPrefs();
		return prefs.getString(lastNotebookKey + getDefaultNoteType(), "");
	}

	/** License. */
	public static String getLicense() {
		SharedPreferences prefs = getPrefs();
		// Returns "invalid-license" when no license has been saved for the current language.
		return prefs.getString(licenseKey + getDefaultNoteType(),
				"invalid-license");
	}

	/** Saved user email. */
	public static String getEmail() {
		return getSavedEmail();
	}

	/** Recite word loop interval time. */
	public static int getLoopInterval() {
		SharedPreferences prefs = getPrefs();
		// The defaults here and in getReciteReadTime (30) and getReciteRecallTime (80) match the
		// values initDefaults writes, so a missing entry reads the same as a freshly initialized
		// one.
		return prefs.getInt(loopIntervalKey, 400);
	}

	/** License for given language. */
	public static String getLicenseFor(String nbType) {
		SharedPreferences prefs = getPrefs();
		return prefs.getString(licenseKey + nbType, "invalid-license");
	}

	/** Get recite word read time. */
	public static int getReciteReadTime() {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(reciteReadTimeKey, 30);
	}

	/** Get recite word recall time. */
	public static int getReciteRecallTime() {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(reciteRecallTimeKey, 80);
	}

	/** Get saved vocabulary list version number. */
	public static int getVocListVersion() {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(vocListVersionKey + getDefaultNoteType(), 0);
	}

	/**
	 * Each call makes a new random UUID with an "Android-" prefix and overwrites the stored
	 * identifier, so calling initDefaults again replaces the machine key.
	 */
	private static void generateMkey() {
		String mkey = "Android-" + java.util.UUID.randomUUID();
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(identifyMkeyKey, mkey);
		editor.commit();
	}

	/** Prepare for first time initialization. */
	public static void initDefaults() {
		AppPrefs.setDefaultNoteType("en");
		AppPrefs.setInitialed(true);
		AppPrefs.generateMkey();

		AppPrefs.setReciteReadTime(30);
		AppPrefs.setReciteRecallTime(80);
		AppPrefs.setLoopInterval(400);
	}

	/** Check app initialed or not. */
	public static boolean isInitialed() {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(initialedKey, false);
	}

	public static boolean isListHintShowed() {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(listHintShowedKey, false);
	}

	/** Check notebook is prepared or not. */
	public static boolean isPrepared() {
		// Any note type outside the five supported codes reports false.
		String nbType = AppPrefs.getDefaultNoteType();
		if (nbType.equals("en")) {
			return getPrefs().getBoolean(enPreparedKey, false);
		} else if (nbType.equals("fr")) {
			return getPrefs().getBoolean(frPreparedKey, false);
		} else if (nbType.equals("jpn")) {
			return getPrefs().getBoolean(jpnPreparedKey, false);
		} else if (nbType.equals("rus")) {
			return getPrefs().getBoolean(rusPreparedKey, false);
		} else if (nbType.equals("de")) {
			return getPrefs().getBoolean(dePreparedKey, false);
		} else {
			String message = "Error nbType: " + nbType;
		}
		return false;
	}

	public static boolean isReciteTutorShowed() {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(reciteTutorShowedKey, false);
	}

	/** Get current operation system's language. */
	public static String getSystemLanguage() {
		// Locale gives ISO codes such as "ja" or "ru", which differ from the note type codes "jpn"
		// and "rus", so isSupportedLanguage("ja") returns false.
		return Locale.getDefault().getLanguage();
	}

	/** Saved machine identifier. */
	public static String getMkey() {
		// Returns "Error-Mkey" until generateMkey has run through initDefaults.
		return getPrefs().getString(identifyMkeyKey, "Error-Mkey");
	}

	/** Whether the language code is supported. */
	public static boolean isSupportedLanguage(String code) {
		// Calls equals on code, so a null argument throws NullPointerException.
		return (code.equals("en") || code.equals("fr") || code.equals("jpn")
				|| code.equals("rus") || code.equals("de"));
	}

	public static String getDeviceInfo() {
		// On a release build CODENAME is "REL", giving strings such as "Android REL, 13".
		return String.format("Android %s, %s", Build.VERSION.CODENAME, Build.VERSION.RELEASE);
	}

	public static String getSavedEmail() {
		SharedPreferences prefs = getPrefs();
		return prefs.getString(userEmailKey, "");
	}

	public static int getDefaultFlag() {
		return 0;
	}

	public static String getChsLanguage() {
		return "chs";
	}

	public static String getPlatformName() {
		return "android";
	}
}
