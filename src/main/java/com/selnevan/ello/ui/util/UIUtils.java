package com.selnevan.ello.ui.util;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.CountryCodes;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnSortingKeyDetail;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.provider.ProviderUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * reformatString and replaceAllNumbers need an instance because they share mLocalFormatter;
 * isPhoneNumber is also an instance method, though it reads no fields.
 */
public class UIUtils {

    public static final String TAG = "SmartChat:UIUtils";
    /**
     * Distinct integer codes 1 to 5 for connection kinds; the numbering does not follow
     * declaration order (WIFI is 1, ETHERNET is 5).
     */
    public static final int DATA_CONNECTION_3G = 2;
    public static final int DATA_CONNECTION_LTE = 3;
    public static final int DATA_CONNECTION_HSPA = 4;
    public static final int DATA_CONNECTION_WIFI = 1;
    public static final int DATA_CONNECTION_ETHERNET = 5;

    /**
     * Delay in milliseconds passed to postDelayed in delayedCheckIfDefaultAppChanged, so the
     * default-SMS status is read again five seconds after the system dialog is launched.
     */
    private static int DEFAULT_APP_CHANG_DELAYED_CHECK = 5000;
    /**
     * Percentages of the screen size used by getDeviceScaledWidth and getDeviceScaledHeight; for
     * example a 1080-pixel width gives 1080 * 63 / 100 = 680 after integer truncation.
     */
    private static final int THUMBNAIL_WIDTH_PERCENT = 63;
    private static final int THUMBNAIL_HEIGHT_PERCENT = 27;
    /**
     * Unit suffixes and the zero pad that formatDuration appends to build strings such as "01h 02m
     * 05s".
     */
    private static final String SECOND = "s";
    private static final String HHOUR = "h";
    private static final String MINUTE = "m";
    private static final String ZERO = "0";
    public static final String multiContactSeperator = "; ";

    /**
     * Rebuilt for the region on every reformatString call, so digits from an earlier call never
     * carry over into the next result.
     */
    private AsYouTypeFormatter mLocalFormatter;

    /**
     * Matches a whole string of one or more characters, each a digit or '+', anywhere in the
     * string; "1+2" matches, while an empty string, spaces or hyphens do not.
     */
    private static final String PATTERN = "^[+0-9]+$";

    public static final String tocWebAddress = "http://www.app-site.example/terms/index.html";
    public static final String policyWebAddress = "http://www.app-site.example/privacy/index.html";

    /**
     * Four distinct integer codes, 1 to 4, for number categories.
     */
    public static final int HOME = 1;
    public static final int MOBILE = 2;
    public static final int WORK = 3;
    public static final int OTHERS = 4;

    /**
     * Uses the device region code from NgnPhoneNumber and delegates to the two-argument form, so
     * the result depends on the current region setting.
     */
    public String reformatString(String inputString) {

        KinLog.d(TAG, "reformatString enter : " + "inputString : " + inputString);

        String countryCode = NgnPhoneNumber.getCountryRegionCode();

        return reformatString(inputString, countryCode);
    }

    /**
     * Input made only of digits and '+' is pushed through the library's as-you-type formatter, and
     * the text after the last digit is the result; any other non-null input is returned unchanged
     * and null input gives an empty string.
     */
    public String reformatString(String inputString, String countryCode) {

        KinLog.d(TAG, "reformatString enter : " + "inputString : " + inputString);

        String formatted = null;

        if (inputString != null) {

            boolean hasOnlyNumbers = inputString.matches(PATTERN);

            if (hasOnlyNumbers) {
                char[] s = inputString.toCharArray();
                KinLog.d(TAG, "s : " + s.toString());

                char singleNonSeparator = '\0';

                boolean hasCursor = false;
                KinLog.d(TAG, "reformatString countryCode : " + countryCode);
                // A fresh formatter per call binds the layout to countryCode; clear() resets any
                // state before the first digit.
                mLocalFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);

                mLocalFormatter.clear();

                int len = s.length;
                KinLog.d(TAG, "len : " + len);

                // Each character is held back one step: for "123" the loop stores '1', then feeds
                // '1' and stores '2', then feeds '2' and stores '3', and the block after the loop
                // feeds '3'. Net effect is that every character reaches the formatter once, in
                // order.
                for (int i = 0; i < len; i++) {

                    char newChar = s[i];

                    // Digits and '+' always count as non-separators, so after the PATTERN check
                    // every character passes this test.
                    if (PhoneNumberUtils.isNonSeparator(newChar)) {

                        if (singleNonSeparator != '\0') {
                            formatted = getFormattedString(singleNonSeparator, hasCursor);
                            hasCursor = false;
                        }

                        singleNonSeparator = newChar;
                    }
                }

                // The last stored character has not been fed yet, so it goes in here; its output
                // is the fully formatted number.
                if (singleNonSeparator != '\0') {
                    formatted = getFormattedString(singleNonSeparator, hasCursor);
                    KinLog.i(TAG, "formatted : " + formatted);
                }
            } else {
                formatted = inputString;
                KinLog.i(TAG, "reformatString : hasAlphabets : returning input string");
            }

        }

        // Reached with null only when inputString was null, so callers never receive null.
        if (formatted == null) {
            formatted = "";
        }

        KinLog.i(TAG, "reformatString end > formatted : " + formatted);

        return formatted;

    }

    /**
     * With hasCursor true the formatter also remembers the cursor position; reformatString always
     * passes false, so only inputDigit runs here. Each call returns the whole formatted text so
     * far, not just the new digit.
     */
    private String getFormattedString(char singleNonSeparator, boolean hasCursor) {

        KinLog.i(TAG, "getFormattedString");

        String formattedString;
        if (hasCursor) {
            formattedString = mLocalFormatter.inputDigitAndRememberPosition(singleNonSeparator);
        } else {
            formattedString = mLocalFormatter.inputDigit(singleNonSeparator);
        }

        return formattedString;
    }

    /**
     * Returns a boxed Boolean that is never null: false for null, for an empty string or when any
     * character is not a digit or '+'.
     */
    public static Boolean hasNumbersOrPlusOnly(String inputString) {

        Boolean ret = false;

        KinLog.i(TAG, "hasNumbersOrPlusOnly");

        if (inputString != null) {

            boolean hasOnlyNumbersOrPlus = inputString.matches(PATTERN);

            if (hasOnlyNumbersOrPlus) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Splits on spaces only and rebuilds the string token by token, reformatting each all-digit or
     * plus token with the device region; "call 5551234 now" keeps "call ", " now" and the spaces
     * exactly, with only the middle token changed.
     */
    public String replaceAllNumbers(String original) {

        KinLog.i(TAG, "replaceAllNumbers : original = " + original);

        String result = "";
        String delimiters = " ";

        if (original != null) {
            // The third argument true makes the spaces come back as tokens, which is what
            // preserves the original spacing in the result.
            StringTokenizer st = new StringTokenizer(original, delimiters, true);

            while (st.hasMoreTokens()) {
                String w = st.nextToken();
                KinLog.i(TAG, "replaceAllNumbers : w >" + w + "<");

                if (w.matches(PATTERN)) {
                    result = result + reformatString(w);
                } else {
                    result = result + w;
                }
            }
        }

        KinLog.i(TAG, "replaceAllNumbers : result = " + result);
        return result;
    }

    /**
     * Reads the sort setting with a default of 1, so an unset value means last-name sorting; only
     * a stored 0 gives true, and any other number gives false.
     */
    public static boolean isSortByFirstName() {

        KinLog.i(TAG, "isSortByFirstName");

        Boolean sortListByFirstName = false;

        int sortBy = NgnEngine.getInstance().getConfigurationService()
                .getInt("SETTINGS_SORT_LIST.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 1);

        if (sortBy == 0) {
            sortListByFirstName = true;
        } else {
            sortListByFirstName = false;
        }

        return sortListByFirstName;
    }

    /**
     * Default here is 0, so an unset value means first name first; any stored non-zero value gives
     * false.
     */
    public static boolean isViewContactNameAsFirstNameFirst() {

        KinLog.i(TAG, "isViewContactNameAsFirstNameFirst");

        Boolean viewContactNameAsFirstNameFirst = false;

        int nameOrder = NgnEngine.getInstance().getConfigurationService()
                .getInt("SETTINGS_VIEW_CONTACT_NAME_AS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);

        if (nameOrder == 0) {//first name first
            viewContactNameAsFirstNameFirst = true;
        } else {
            viewContactNameAsFirstNameFirst = false;
        }

        return viewContactNameAsFirstNameFirst;
    }

    /**
     * The context argument is not read; the width comes from NgnApplication and is cut to 63
     * percent with integer division.
     */
    public static int getDeviceScaledWidth(Context context) {
        KinLog.i(TAG, "Enter getDeviceScaledWidth");

        final int deviceWidth = NgnApplication.getDeviceWidth();
        KinLog.d(TAG, "deviceWidth : " + deviceWidth);

        int deviceScaledWidth = (deviceWidth * THUMBNAIL_WIDTH_PERCENT) / 100;
        KinLog.d(TAG, "deviceScaledWidth : " + deviceScaledWidth);

        return deviceScaledWidth;
    }

    /**
     * Same scheme with 27 percent of the height; a 1920-pixel height gives 1920 * 27 / 100 = 518.
     */
    public static int getDeviceScaledHeight(Context context) {

        KinLog.i(TAG, "Enter getDeviceScaledHeight");

        final int deviceHeight = NgnApplication.getDeviceHeight();
        KinLog.d(TAG, "deviceHeight : " + deviceHeight);

        int deviceScaledHeight = (deviceHeight * THUMBNAIL_HEIGHT_PERCENT) / 100;
        KinLog.d(TAG, "deviceScaledHeight : " + deviceScaledHeight);

        return deviceScaledHeight;
    }

    /**
     * applyDimension multiplies dip by the display density, so 16 dip at density 2.0 gives 32.0
     * pixels; the result is unrounded.
     */
    public static float DipToPx(Context context, int dip) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return px;
    }

    /**
     * Takes whole seconds and always prints minutes and seconds, adding hours only when there is
     * at least one: 3725 gives "01h 02m 05s", 60 gives "01m 00s", 45 gives "00m 45s", 36000 gives
     * "10h 00m 00s", and zero or any negative value gives "00m 00s".
     */
    public static String formatDuration(long duration) {

        KinLog.i(TAG, "Enter formatDuration : " + duration);

        String formattedDuration;

        long ONE_SECOND = 1l;
        long ONE_MINUTE = ONE_SECOND * 60;
        long ONE_HOUR = ONE_MINUTE * 60;

        boolean hasOnlySecs = false;

        StringBuffer res = new StringBuffer();

        if ((duration / 60) < 1) {
            hasOnlySecs = true;
            KinLog.i(TAG, "formatDuration : 1");
        }

        KinLog.i(TAG, "formatDuration : hasOnlySecs = " + hasOnlySecs);

        // Zero and negative durations skip to the fixed "00m 00s" string in the else branch.
        if (duration >= ONE_SECOND) {
            KinLog.i(TAG, "formatDuration : 2");

            long temp;

            temp = duration / ONE_HOUR;
            if (temp > 0) {

                KinLog.i(TAG, "formatDuration : 3");

                // Each unit is subtracted as it is printed; a minutes part always follows the
                // hours, so a space is always added after them.
                duration -= temp * ONE_HOUR;

                // Values up to 9 get a leading zero so every unit is at least two digits wide;
                // values of 10 or more are printed as they are, so 100 hours gives "100h".
                if (temp > 9) {
                    KinLog.i(TAG, "formatDuration : 4");
                    res.append(temp).append(HHOUR).append(hasOnlySecs ? "" : "").append(" ");
                } else {
                    KinLog.i(TAG, "formatDuration : 5");
                    res.append(ZERO).append(temp).append(HHOUR).append(hasOnlySecs ? "" : "").append(" ");
                }
            }

            // Minutes are computed from what remains after hours were removed, so 3725 leaves 125
            // here and yields 2 minutes with 5 seconds left.
            temp = duration / ONE_MINUTE;

            if (temp > 0) {

                KinLog.i(TAG, "formatDuration : 6");

                duration -= temp * ONE_MINUTE;

                if (temp > 9) {
                    KinLog.i(TAG, "formatDuration : 7");
                    res.append(temp).append(MINUTE).append(hasOnlySecs ? "" : "");
                } else {
                    KinLog.i(TAG, "formatDuration : 8");
                    res.append(ZERO).append(temp).append(MINUTE).append(hasOnlySecs ? "" : "");
                }

            } else {
                // A zero minute count is still printed as "00m", which is why res is never empty
                // by the time seconds are handled.
                KinLog.i(TAG, "formatDuration : 9");
                res.append(ZERO).append(ZERO).append(MINUTE);
            }

            // A separating space is added only when seconds remain; when they are zero the else
            // branch below supplies its own leading space, so the output has one space either way.
            if (!res.toString().equals("") && duration >= ONE_SECOND) {
                KinLog.i(TAG, "formatDuration : 10");
                res.append(" ");
            }

            temp = duration / ONE_SECOND;

            if (temp > 0) {
                if (temp > 9) {
                    KinLog.i(TAG, "formatDuration : 12");
                    res.append(temp).append(SECOND);
                } else {
                    KinLog.i(TAG, "formatDuration : 13");
                    res.append(ZERO).append(temp).append(SECOND);
                }

            } else {
                KinLog.i(TAG, "formatDuration : 14");
                res.append(" ").append(ZERO).append(ZERO).append(SECOND);
            }

            formattedDuration = res.toString();

        } else {
            KinLog.i(TAG, "formatDuration : 15");
            formattedDuration = "00m 00s";
        }

        KinLog.i(TAG, "returning formattedDuration : " + formattedDuration);

        return formattedDuration;
    }

    /**
     * Parses a date string with the pattern of the device locale's short date format, so the field
     * order matches what the user sees; returns epoch milliseconds at local midnight, or 0 when
     * parsing fails.
     */
    public static long getTimeStampFromDateFormat(String dateFormat) {

        SimpleDateFormat formatter;

        DateFormat format = android.text.format.DateFormat.getDateFormat(NgnApplication.getContext());
        // The cast relies on the locale format being a SimpleDateFormat; any other DateFormat
        // subclass would throw ClassCastException here.
        String pattern = ((SimpleDateFormat) format).toPattern();

        formatter = new SimpleDateFormat(pattern);

        long timStamp = 0;
        Date date = null;

        try {
            date = formatter.parse(dateFormat);
        } catch (ParseException e) {
            KinLog.e(TAG, "ParseException : " + e.toString(), e);
        }

        if (date != null) {
            timStamp = date.getTime();
        }
        return timStamp;
    }

    /**
     * Reads the whole file into memory; when the file is missing or a read fails the error is
     * logged and the bytes collected so far are returned, which is an empty array for a missing
     * file.
     */
    public static byte[] read(File aInputFile) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream input_stream = null;

        try {
            // The buffer is at least one byte long, because reading into a zero-length array
            // returns 0 rather than -1 and the loop would never end on an empty file.
            byte buffer[] = new byte[(int) Math.max(aInputFile.length(), 1)];
            input_stream = new FileInputStream(aInputFile);
            int bytesRead;
            while ((bytesRead = input_stream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
        } catch (FileNotFoundException ex) {
            KinLog.e(TAG, ex.getMessage(), ex);
        } catch (IOException ex) {
            KinLog.e(TAG, ex.getMessage(), ex);
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the collected bytes.
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ex) {
                    KinLog.e(TAG, ex.getMessage());
                }
            }
            if (input_stream != null) {
                try {
                    input_stream.close();
                } catch (IOException ex) {
                    KinLog.e(TAG, ex.getMessage());
                }
            }
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Trims the input and tests the whole string against the platform's phone-number pattern;
     * null, empty or whitespace-only input gives false.
     */
    public boolean isPhoneNumber(String number) {

        boolean isNumber = false;

        if (number != null) {
            KinLog.i(TAG, "isPhoneNumber :: input number >" + number + "<");

            String s = number.trim();

            KinLog.i(TAG, "isPhoneNumber :: number after trim >" + s + "<");


            if (s != null) {

                if (TextUtils.isEmpty(s)) {
                    KinLog.e(TAG, "isPhoneNumber :: isEmpty");
                } else {
                    Matcher match = Patterns.PHONE.matcher(s);
                    isNumber = match.matches();
                }
            }
        } else {
            KinLog.e(TAG, "isPhoneNumber : number is null");
        }

        return isNumber;
    }

    /**
     * Downloads the page text line by line and joins the lines with no separators, so line breaks
     * in the page are lost; a malformed URL or an empty page gives null.
     */
    public static String WebPageToHTML(String Webpage) throws IOException {

        URL url;
        try {
            url = new URL(Webpage);
            BufferedReader in;
            String htmlData = null;

            try {
                in = new BufferedReader(new InputStreamReader(url.openStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                    htmlData = (htmlData == null ? "" : htmlData) + inputLine;
                in.close();

            } catch (UnknownHostException uhe) {
                // Each read failure is only logged; control then reaches the return below, which
                // hands back whatever lines were joined before the failure.
                KinLog.e(TAG, "UnknownHostException : ", uhe);

            } catch (IOException ioe) {
                KinLog.e(TAG, "IOException : ", ioe);

            } catch (Exception ge) {
                KinLog.e(TAG, "Exception : ", ge);

            }
            return htmlData;

        } catch (MalformedURLException me) {
            KinLog.e(TAG, "MalformedURLException : ", me);

        } catch (Exception ge) {
            KinLog.e(TAG, "Exception : ", ge);

        }

        return null;
    }


    /**
     * Orders contacts by a sort key: keys starting with a letter come first in ascending
     * upper-case order, then contacts whose key starts with anything else in their input order.
     * Each contact's key is also stored on it with its original case.
     */
    public static List<NgnContact> getListSorted(List<NgnContact> contactList) {

        List<NgnContact> ngnContactNameNumList = new ArrayList<NgnContact>();
        ngnContactNameNumList.clear();
        List<NgnContact> ngnContactNameCharList = new ArrayList<NgnContact>();

        TreeMap<String, NgnContact> mConversationTree = new TreeMap<String, NgnContact>();

        int counter = 1;

        Boolean sortListByFirstName = UIUtils.isSortByFirstName();

        ngnContactNameCharList.clear();

        for (NgnContact contact : contactList) {

            NgnSortingKeyDetail sortingKeyDetail = new NgnSortingKeyDetail();
            sortingKeyDetail.displayName = contact.getDisplayName();
            sortingKeyDetail.firstName = contact.getFirstName();
            sortingKeyDetail.middleName = contact.getMiddleName();
            sortingKeyDetail.lastName = contact.getLastName();
            sortingKeyDetail.prefix = contact.getPrefix();
            sortingKeyDetail.suffix = contact.getSuffix();
            sortingKeyDetail.isSortingByFirstName = sortListByFirstName;

            String sortingKey = UIUtils.getSortingKey(sortingKeyDetail);

            // The key is stored before upper-casing, so the contact keeps the original case while
            // only the map key is upper-cased for ordering.
            contact.setSortingKey(sortingKey);

            sortingKey = sortingKey.toUpperCase();

            // A contact whose key is empty, for example names that are only spaces, goes into
            // neither list and is left out of the returned list.
            if (sortingKey != null && sortingKey.length() > 0) {

                char searchChar = sortingKey.trim().charAt(0);

                if (!Character.isLetter(searchChar)) {

                    ngnContactNameNumList.add(contact);

                } else {

                    // Equal keys get the running counter appended so both contacts survive in the
                    // map: a second "ANNA" becomes "ANNA1", and a later duplicate of any name
                    // takes the next number. "ANNA1" sorts after "ANNA" and before "ANNAB".
                    if (mConversationTree.containsKey(sortingKey)) {

                        sortingKey += counter;
                        counter += 1;

                        mConversationTree.put(sortingKey, contact);
                    } else {

                        mConversationTree.put(sortingKey, contact);
                    }
                }
            }
        }

        // TreeMap iterates in ascending key order, which gives the alphabetical part of the
        // result.
        for (String key : mConversationTree.keySet()) {

            ngnContactNameCharList.add(mConversationTree.get(key));
        }

        // Non-letter contacts are appended after all letter contacts; the same list is returned
        // whether or not any were added.
        if (ngnContactNameNumList.size() > 0) {

            for (NgnContact c : ngnContactNameNumList) {
                ngnContactNameCharList.add(c);
            }
            return ngnContactNameCharList;
        }

        return ngnContactNameCharList;
    }

    /**
     * Picks the first non-empty name part in the configured order and trims it. First-name mode
     * tries first, middle, last, prefix, suffix; last-name mode tries last, first, middle, prefix,
     * suffix; display name is the fallback for both.
     */
    public static String getSortingKey(NgnSortingKeyDetail sortingKeyDetail) {

        String sortingKey;

        if (sortingKeyDetail.isSortingByFirstName) {

            // Only null and empty are skipped, so a first name of two spaces is chosen and trims
            // to an empty key, which getListSorted then leaves out.
            if (sortingKeyDetail.firstName != null && !sortingKeyDetail.firstName.isEmpty()) {
                sortingKey = sortingKeyDetail.firstName;
            } else if (sortingKeyDetail.middleName != null && !sortingKeyDetail.middleName.isEmpty()) {
                sortingKey = sortingKeyDetail.middleName;
            } else if (sortingKeyDetail.lastName != null && !sortingKeyDetail.lastName.isEmpty()) {
                sortingKey = sortingKeyDetail.lastName;
            } else if (sortingKeyDetail.prefix != null && !sortingKeyDetail.prefix.isEmpty()) {
                sortingKey = sortingKeyDetail.prefix;
            } else if (sortingKeyDetail.suffix != null && !sortingKeyDetail.suffix.isEmpty()) {
                sortingKey = sortingKeyDetail.suffix;
            } else { //displayName
                sortingKey = sortingKeyDetail.displayName;
            }

        } else {

            if (sortingKeyDetail.lastName != null && !sortingKeyDetail.lastName.isEmpty()) {
                sortingKey = sortingKeyDetail.lastName;
            } else if (sortingKeyDetail.firstName != null && !sortingKeyDetail.firstName.isEmpty()) {
                sortingKey = sortingKeyDetail.firstName;
            } else if (sortingKeyDetail.middleName != null && !sortingKeyDetail.middleName.isEmpty()) {
                sortingKey = sortingKeyDetail.middleName;
            } else if (sortingKeyDetail.prefix != null && !sortingKeyDetail.prefix.isEmpty()) {
                sortingKey = sortingKeyDetail.prefix;
            } else if (sortingKeyDetail.suffix != null && !sortingKeyDetail.suffix.isEmpty()) {
                sortingKey = sortingKeyDetail.suffix;
            } else { //displayName
                sortingKey = sortingKeyDetail.displayName;
            }
        }

        sortingKey = sortingKey.trim();

        KinLog.v(TAG, "sortingKey : " + sortingKey);

        return sortingKey;
    }

    /**
     * True only when the number equals the current CDV number under NgnPhoneNumber.isEqual and the
     * CDV is visible; a null CDV number always gives false.
     */
    public static boolean isNumberFromVisibleCdv(String number) {

        boolean isNumberFromVisibleCDV = false;

        /*Get current CDV details*/
        String ngnPhNum = AppLibIntf.mAppInstance.getCDVNumber();
        boolean isCdvVisible = AppLibIntf.mAppInstance.isCdvVisible();

        if (ngnPhNum != null && NgnPhoneNumber.isEqual(number, ngnPhNum)) {
            if (isCdvVisible) {
                isNumberFromVisibleCDV = true;
            }
        } else {
            isNumberFromVisibleCDV = false;
        }

        KinLog.i(TAG, "Exit isNumberFromVisibleCdv :" + isNumberFromVisibleCDV);

        return isNumberFromVisibleCDV;
    }

    /**
     * True only when threadId equals the stored GCDV group ID and the GCDV is visible.
     */
    public static boolean isThreadIdFromVisibleGCdv(int threadId) {

        KinLog.i(TAG, "Enter isThreadIdFromVisibleGCdv : " + "threadId " + threadId);

        boolean result = false;

        /*Get current GCDV details*/
        boolean isGcdvVisible = AppLibIntf.mAppInstance.isGcdvVisible();

        if (AppLibIntf.mAppInstance.getGCDVGroupID() == threadId) {

            if (isGcdvVisible) {
                KinLog.i(TAG, "Visible GCDV");
                result = true;
            }
        }

        return result;
    }


    /**
     * Same number match as isNumberFromVisibleCdv but without the visibility check, so a hidden
     * CDV still counts.
     */
    public static boolean isNumberFromActiveCdv(String number) {

        KinLog.i(TAG, "Enter isNumberFromActiveCdv :" + number);

        boolean isNumberFromCDV = false;
        String ngnPhNum = AppLibIntf.mAppInstance.getCDVNumber();

        if (ngnPhNum != null && NgnPhoneNumber.isEqual(number, ngnPhNum)) {
            isNumberFromCDV = true;
        }

        return isNumberFromCDV;
    }

    /**
     * Looks up the contact's default number through ProviderUtil and applies the string form of
     * this check to it.
     */
    public static boolean isNumberFromActiveCdv(Context mContext, int contactId) {

        String number = ProviderUtil.getDefaultgNumberForContact(mContext, contactId, false);
        KinLog.d(TAG, "isNumberFromActiveCdv number fetched : " + number);

        boolean isNumberFromCDV = isNumberFromActiveCdv(number);

        KinLog.d(TAG, "isNumberFromActiveCdv with contactId : " + isNumberFromCDV);

        return isNumberFromCDV;
    }

    /**
     * True exactly when groupId equals the stored GCDV group ID.
     */
    public static boolean isGroupIdFromActiveGCdv(int groupId) {

        boolean result = false;

        KinLog.i(TAG, "Enter isGroupIdFromActiveGCdv : groupId : " + groupId);

        if (AppLibIntf.mAppInstance.getGCDVGroupID() == groupId) {
            KinLog.i(TAG, "Active GCDV");
            result = true;
        }

        return result;
    }

    /**
     * Returns true exactly when the stored GCDV group ID equals groupId, the same test as
     * isGroupIdFromActiveGCdv.
     */
    public static boolean isGroupIdFromVisibleGCdv(int groupId) {

        KinLog.i(TAG, "Return isNumberFromVisibleGCdv : ");

        boolean result = false;

        if (AppLibIntf.mAppInstance.getGCDVGroupID() == groupId) {
            KinLog.i(TAG, "Visible GCDV");
            result = true;
        }

        return result;
    }

    /**
     * Returns a byte count for the URI, or 0 when the stream cannot be opened, read or decoded.
     */
    public static long getFileSize(ContentResolver cr, Uri fileUri, boolean isFromRCS) {

        KinLog.d(TAG, " Enter getFileSize()");

        InputStream in = null;

        long fileSize = 0;

        try {

            // RCS URIs are treated as file paths and opened directly; others go through the
            // content resolver.
            if (isFromRCS) {

                String absolutePath = fileUri.getPath();

                KinLog.d(TAG, "absolutePath : " + absolutePath);

                File filePathDest = new File(absolutePath);

                in = new FileInputStream(filePathDest);

            } else {
                in = cr.openInputStream(fileUri);
            }

            // For gallery provider URIs the image is fully decoded and its in-memory size is
            // reported instead of a stream length; a 1000 by 800 image at four bytes per pixel
            // reports 3,200,000.
            if (fileUri.toString().contains("android.gallery3d.provider")) {

                KinLog.d(TAG, "fileUri contains android.gallery3d.provider ");

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 1;
                opt.inJustDecodeBounds = false;
                Bitmap b = BitmapFactory.decodeStream(in, null, opt);
                if (b != null) {
                    fileSize = b.getByteCount();
                }
            } else {
                // available() reports the bytes readable without blocking, which for a local file
                // stream is usually the remaining length.
                fileSize = in.available();
            }

        } catch (FileNotFoundException ex) {
            KinLog.e(TAG, ex.getMessage() + " in the specified directory.");
        } catch (OutOfMemoryError e) {
            KinLog.e(TAG, "OutOfMemoryError in getFileSize");
        } catch (IOException e) {
            KinLog.e(TAG, "IOException" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                KinLog.e(TAG, "Failed to close input stream.");
            }
        }

        KinLog.d(TAG, " Return file size : " + fileSize);

        return fileSize;
    }


    /**
     * Returns true when prevDate is null; otherwise true only when prevDate parses to a day
     * strictly before currDate. A parse failure of either string gives false.
     */
    public static boolean iscurrDateAfterPrevDate(String currDate, String prevDate) {

        boolean result = true;

        KinLog.d(TAG, "iscurrDateAfterPrevDate() : " + "currDate : " + currDate + "" +
                " prevDate : " + prevDate);

        Date previousDate, currentDate;
        String formatString = "";

        // The separator found in currDate picks the pattern for both strings, so a prevDate with
        // the other separator fails to parse and the result is false.
        if (currDate.contains("/")) {
            formatString = "MM/dd/yy";
        } else if (currDate.contains("-")) {
            formatString = "MM-dd-yy";
        } else {
            formatString = "MM/dd/yy";
        }

        // With the two-digit "yy" pattern, SimpleDateFormat places the year within 80 years before
        // and 20 years after the moment the formatter is created.
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);

        previousDate = currentDate = null;

        if (prevDate != null) {

            try {
                previousDate = dateFormat.parse(prevDate);
            } catch (ParseException e) {
                KinLog.e(TAG, "ParseException : " + e.toString(), e);
            }

            try {
                currentDate = dateFormat.parse(currDate);
            } catch (ParseException e) {
                KinLog.e(TAG, "ParseException : " + e.toString(), e);
            }

            if (previousDate == null || currentDate == null || !previousDate.before(currentDate)) {
                result = false;
            }
        }

        return result;
    }


    /**
     * Compares by calendar day in the default time zone: both times are formatted to MM/dd/yy and
     * parsed back, which drops the time of day. Two times hours apart on the same day give false.
     */
    public static boolean iscurrDateAfterPrevDate(long currentTime, long previousTime) {

        boolean result = true;

        Date previousDate, currentDate;
        String prevDate;
        String currDate;
        String formatString;
        formatString = "MM/dd/yy";

        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);

        previousDate = new Date(previousTime);
        currentDate = new Date(currentTime);

        prevDate = dateFormat.format(previousDate);
        currDate = dateFormat.format(currentDate);

        KinLog.d(TAG, "prevDate : " + prevDate + " currDate: " + currDate);

        // Both strings come from format() and are never null here, so both parses always run.
        if (prevDate != null) {

            try {
                previousDate = dateFormat.parse(prevDate);

            } catch (ParseException e) {

                KinLog.e(TAG, "ParseException : " + e.toString(), e);
            }

            if (currDate != null) {
                try {
                    currentDate = dateFormat.parse(currDate);
                } catch (ParseException e) {
                    KinLog.e(TAG, "ParseException : " + e.toString(), e);
                }
            }
            if (previousDate == null || currentDate == null || !previousDate.before(currentDate)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Crops the source to the xRatio:yRatio aspect via resizeImage, then masks it into a w by h
     * rounded rectangle whose corner radius is a tenth of the shorter side; 200 by 150 gives 15.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap rawBitmap, int w, int h, int xRatio, int yRatio) {

        KinLog.d(TAG, "Enter getRoundedCornerBitmap " + "width: " + w + " height : " + h);

        rawBitmap = resizeImage(rawBitmap, xRatio, yRatio);

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, w, h);
        RectF rectF = new RectF(rect);
        float roundPx = findRadius(w, h);

        paint.setAntiAlias(true);
        // Clears the output to fully transparent so everything outside the rounded shape stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this colour matters: the rounded rectangle is an opaque mask for the
        // SRC_IN step.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the destination is opaque, so the bitmap shows
        // only inside the rounded rectangle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The cropped bitmap is drawn unscaled at the origin; any part beyond w by h is cut off,
        // and a smaller crop leaves transparent space.
        canvas.drawBitmap(rawBitmap, 0, 0, paint);

        KinLog.d(TAG, "Exit getRoundedCornerBitmap");

        return output;
    }

    /**
     * Returns a tenth of the smaller argument with integer division, so the order of the two
     * arguments does not change the result.
     */
    private static int findRadius(int h, int w) {

        KinLog.i(TAG, "Enter findRadius");

        int tenthPart;

        if (h > w) {
            tenthPart = w / 10;
        } else {
            tenthPart = h / 10;
        }

        KinLog.i(TAG, "Exit findRadius : tenthPart = " + tenthPart);

        return tenthPart;
    }


    /**
     * Centre-crops to the xRatio:yRatio aspect without scaling; for a 400 by 300 image at 1:1 it
     * returns the 300 by 300 region starting at x = 50. Both ratios must be non-zero or the
     * divisions throw ArithmeticException.
     */
    public static Bitmap resizeImage(Bitmap originalImage, int xRatio, int yRatio) {

        KinLog.i(TAG, "Enter resizeImage");

        int finalWidth = 0;
        int finalHeight = 0;
        Bitmap resizedImage = null;
        int diffVal = 0;
        int diffValX = 0;
        int diffValY = 0;
        int xVal = 0;
        int yVal = 0;

        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        KinLog.v(TAG, "resizeImage " + "width : " + width + " ; height : " + height + " ; xRatio : " + xRatio + " ; yRatio : " + yRatio);

        // Landscape images first try keeping the full height and trimming the width; if the target
        // width would exceed the image, the code keeps the full width and trims the height.
        if (width > height) {
            //scale x to y
            xVal = (xRatio * height) / yRatio;
            diffVal = (width - xVal) / 2;
            finalWidth = xVal;
            finalHeight = height;

            if (finalWidth > width) {
                //scale y to x
                yVal = (yRatio * width) / xRatio;
                diffVal = (height - yVal) / 2;
                finalWidth = width;
                finalHeight = yVal;
            }
        } else {
            //scale y to x
            yVal = (yRatio * width) / xRatio;
            diffVal = (height - yVal) / 2;
            finalWidth = width;
            finalHeight = yVal;
        }

        // The offset is applied only along the axis whose size changed, so the other axis starts
        // at 0.
        if (diffVal < width) {
            if (finalWidth != width)
                diffValX = diffVal;
        }

        if (diffVal < height) {
            if (finalHeight != height)
                diffValY = diffVal;
        }

        KinLog.v(TAG, "resizeImage " + "finalWidth : " + finalWidth + " ; finalHeight : " + finalHeight
                + " diffValX : " + diffValX + " diffValY: " + diffValY);

        // Returns null when integer division makes either side 0, for example a ratio that rounds
        // the height of a very small image down to nothing.
        if (0 < finalWidth && 0 < finalHeight) {
            resizedImage = Bitmap.createBitmap(originalImage, diffValX, diffValY, finalWidth, finalHeight);
        }

        KinLog.i(TAG, "Exit resizeImage");

        return resizedImage;
    }

    /**
     * Reads the home line URI from configuration, falling back to the NgnConfigurationEntry
     * default when none is stored.
     */
    public static String getHomeLineNumber() {

        String homelineNumber = Engine.getInstance().getConfigurationService().getString("HOME_LINE_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                NgnConfigurationEntry.DEFAULT_HOME_LINE_URI);
        return homelineNumber;
    }

    /**
     * Level checks against the running SDK; 18 and 21 are the API levels of JELLY_BEAN_MR2 and
     * LOLLIPOP.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean isLessThanKitkat() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasLolipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Last seen default-SMS status; null until the first hasDefaultStatusSmsAppChanged call stores
     * a baseline.
     */
    static Boolean isDefaultMessagingApp = null;

    /**
     * Before KitKat there is no single default SMS app, so true is returned; from KitKat on, it
     * compares this package with the system's default SMS package.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDefaultSmsApp() {

        if (hasKitKat()) {
            Context context = NgnApplication.getContext();
            return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
        } else {
            return true;
        }
    }

    /**
     * Returns true on the very first call, which only stores the baseline, and whenever the status
     * has flipped since the last call, updating the cache; an unchanged status returns false.
     * Calls that see true, true, false return true, false, true.
     */
    public static boolean hasDefaultStatusSmsAppChanged() {

        boolean result = true;

        boolean isDefaultApp = UIUtils.isDefaultSmsApp();

        KinLog.i(TAG, " isDefaultApp is  " + isDefaultApp);

        KinLog.i(TAG, "isDefaultMessagingApp " + isDefaultMessagingApp);

        if (isDefaultMessagingApp == null) {
            isDefaultMessagingApp = new Boolean(isDefaultApp);
        } else if (isDefaultMessagingApp == false && isDefaultApp == true) {
            isDefaultMessagingApp = isDefaultApp;
        } else if (isDefaultMessagingApp == true && isDefaultApp == false) {
            isDefaultMessagingApp = isDefaultApp;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Opens the system dialog asking the user to make this app the default SMS app; the answer is
     * not returned, so a delayed recheck is scheduled. Any exception is dropped, and below KitKat
     * nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setDefaultSmsApp(Context context) {
        if (hasKitKat()) {
            try {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                Context appContext = NgnApplication.getContext();
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, appContext.getPackageName());
                // The activity is started from the application context, which is not an Activity,
                // so FLAG_ACTIVITY_NEW_TASK is needed for startActivity to succeed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);

                KinLog.i(TAG, "Kicking off delayed check if user really made us default");

                delayedCheckIfDefaultAppChanged(context);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * normally the main thread. If the status has not changed after the delay, neither
     * registration callback runs.
     */
    private static void delayedCheckIfDefaultAppChanged(final Context context) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KinLog.i(TAG, "Checking if we are default app after a wait in seconds:  " + DEFAULT_APP_CHANG_DELAYED_CHECK);
                if (hasDefaultStatusSmsAppChanged()) {
                    if (isDefaultSmsApp()) {
                        RegistrationRulesUtil.onDefaultMessagingEnabled();
                    } else {
                        RegistrationRulesUtil.onDefaultMessagingDisabled(context);
                    }
                }

            }
        }, DEFAULT_APP_CHANG_DELAYED_CHECK);
    }

    /**
     * Schedules the app's launch intent for delay milliseconds from now and then ends the process
     * with System.exit(0); a null context, package manager or launch intent is logged and the
     * process is left running.
     */
    public static void doRestartApp(Context context, int delay) {

        KinLog.i(TAG, "Enter doRestartApp");
        try {
            if (context != null) {
                PackageManager mPackageManager = context.getPackageManager();
                if (mPackageManager != null) {
                    Intent mStartActivity = mPackageManager.getLaunchIntentForPackage(context.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_CANCEL_CURRENT replaces any earlier pending restart intent with
                        // this one.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // RTC alarms do not wake a sleeping device, so the relaunch may wait until
                        // the device is awake.
                        mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);
                        System.exit(0);
                    } else {
                        KinLog.e(TAG, "Was not able to restart application, mStartActivity is null");
                    }
                } else {
                    KinLog.e(TAG, "Was not able to restart application, PackageManager is null");
                }
            } else {
                KinLog.e(TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            KinLog.e(TAG, "Was not able to restart application");
        }
    }


    /**
     * Milliseconds since the epoch, the same value System.currentTimeMillis() gives.
     */
    public static long getCurrentTimeStamp() {
        Date date = new Date();
        long time = date.getTime();
        return time;
    }

    /**
     * Converts a number made only of digits, spaces and '+' to E.164 using the device region; a
     * number the library cannot parse comes back unchanged, as does any input with other
     * characters such as hyphens. Null gives null.
     */
    public static String getE164Number(String mNumber) {

        KinLog.d(TAG, "getE164Number() : mNumber :" + mNumber);

        String mE164Number = null;
        // The class holds a digit, a space or '+', and the anchors require every character to be
        // one of them.
        Pattern p1 = Pattern.compile("^[[\\d] \\+]+$");

        if (mNumber != null) {

            Matcher m = p1.matcher(mNumber);

            if (m.find()) {

                KinLog.d(TAG, "Finding e164 ::::" + mNumber);
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                String formattedNumber = mNumber;

                try {

                    Phonenumber.PhoneNumber thisNumber = util.parse(mNumber, NgnPhoneNumber.getCountryRegionCode());
                    // E.164 output drops spaces and adds '+' and the country code, so a national
                    // number with spaces becomes a single '+'-prefixed digit string.
                    formattedNumber = util.format(thisNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                } catch (NumberParseException e) {
                    KinLog.i(TAG, "Exception in parsing number ::::" + formattedNumber);
                }

                mE164Number = formattedNumber;

            } else {

                mE164Number = mNumber;

                KinLog.d(TAG, "Found different character");
            }
        }

        KinLog.d(TAG, "Exit getE164Number() " + mE164Number);

        return mE164Number;
    }

    /**
     * Calls ConnectivityManager's getMobileDataEnabled through reflection, which reports whether
     * the mobile data setting is on, not whether a connection is up; if the method is missing or
     * the call fails, false is returned.
     */
    public static boolean isDataConnected() {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager mConnMgr = (ConnectivityManager) NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class<?> cmClass = Class.forName(mConnMgr.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            mobileDataEnabled = (Boolean) method.invoke(mConnMgr);
            KinLog.i(TAG, "getMobileDataEnabled is " + mobileDataEnabled);
        } catch (Exception e) {
            KinLog.e(TAG, "Exception occur: " + e.getMessage());
        }

        return mobileDataEnabled;
    }


    /**
     * Compares the device model with a fixed model string, ignoring case.
     */
    public static boolean isSamsungS3() {

        return Build.MODEL.toLowerCase().equalsIgnoreCase("gt-i9300");
    }


    /**
     * Builds a small UTF-8 XML document with CRLF line ends holding the language and the escaped
     * USSD string; the language is "en" unless carrier rules supply one.
     */
    public static String formUSSDXml(String remoteUri) {

        String lang = "en";  //Initializing English as default

        // The carrier rules object may be absent, and then the default language stays.
        ICarrierRules icr = AppLibIntf.getCarrierRulesInstance();
        if (icr != null) {
            //Getting country specific USSD language
            lang = icr.getCarrierSpecificUSSDLanguauge();
            KinLog.d(TAG, "Carrier specific USSD Language: " + lang);
        }

        KinLog.i(TAG, "Enter formUSSDXml remoteUri: " + remoteUri);

        StringBuffer ussdXml = new StringBuffer();

        ussdXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        ussdXml.append("<ussd-data>\r\n");
        ussdXml.append("<language>").append(lang).append("</language>\r\n");
        // Escape markup characters so the USSD string cannot alter the XML structure
        ussdXml.append("<ussd-string>").append(remoteUri == null ? null : TextUtils.htmlEncode(remoteUri)).append("</ussd-string>\r\n");
        ussdXml.append("</ussd-data>\r\n");

        KinLog.d(TAG, "Exit formUSSDXml: ussdXml : " + ussdXml);

        return ussdXml.toString();
    }

    /**
     * After activation, returns the stored self number with the device region's country calling
     * code removed from its start, or null when it does not start with that code. Before
     * activation, returns the normalized number cached during activation.
     */
    public static String getSelfNumberWithoutCC() {

        KinLog.i(TAG, "getSelfNumberWithoutCC");

        String selfNumberWithoutCC = null;

        if (ServiceActivationUtil.isServiceActivationComplete(NgnApplication.getContext())) {

            KinLog.d(TAG, "ServiceActivation is Completed. Read IMPU value from preference as self number");

            String selfNumber = NgnMsrpUtil.getSelfNumber();

            String countryCode = CountryCodes.getCountrycode(NgnPhoneNumber.getCountryRegionCode());

            KinLog.d(TAG, "selfNumber : " + selfNumber + " countryCode : " + countryCode);

            if(selfNumber.startsWith(countryCode)) {
                 // For country code "1" and a self number of "1" followed by ten digits, the
                 // substring keeps the ten digits.
                 selfNumberWithoutCC = NgnMsrpUtil.getSelfNumber().substring(countryCode.length(), selfNumber.length());
            }

        } else {
            KinLog.d(TAG, "ServiceActivation is not Completed. Read Stored activation number from cache as self number");
            selfNumberWithoutCC = ProviderUtil.getNormalizedNumber(ServiceActivationUtil.servActivationNumber);
        }

        KinLog.d(TAG, "selfNumberWithoutCC : " + selfNumberWithoutCC);

        return selfNumberWithoutCC;
    }


    /**
     * Looks the number up in the contact service's number-to-contact map; a number with no entry
     * gives null rather than an empty list.
     */
    public static List<Integer> getContactIdsForNgnPhoneNumber(NgnPhoneNumber ngnPhoneNumber) {

        HashMap<NgnPhoneNumber, List<Integer>> numberContatcMap = NgnEngine.getInstance().getContactService().getNumberContactMap();

        return numberContatcMap.get(ngnPhoneNumber);
    }

    /**
     * Returns the subscriber ID, but treats null or any value of six characters or fewer as
     * missing and returns null.
     */
    public static String getIMSIFromDevice() {

        String imsi = "";

        TelephonyManager telephonyManager = (TelephonyManager) NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Without phone-state permission this call throws SecurityException, which is not caught
        // here.
        imsi = telephonyManager.getSubscriberId();

        KinLog.d(TAG, "getIMSIFromDevice imsi: " + imsi);

        if (imsi == null || imsi.length() <= 6) {
            imsi = null;
        }

        return imsi;
    }

    /**
     * Returns the device ID unchanged, which can be null when the device reports none.
     */
    public static String getIMEIFromDevice() {

        String imei = "";

        TelephonyManager telephonyManager = (TelephonyManager) NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        imei = telephonyManager.getDeviceId();

        KinLog.i(TAG, "getIMEIFromDevice imei: " + imei);

        return imei;
    }


    /**
     * Splits a 15-character value into 8-6-1 groups and a 14-character one into 8-6, so
     * "123456789012345" gives "12345678-901234-5"; any other len gives null. len must match the
     * real length or substring throws.
     */
    public static String getFormattedIMEI(String imei, int len) {

        String imeiWithHyphen = null;
        KinLog.i(TAG, "getFormattedIMEI imei: " + imei);

        if (len == 15) {
            imeiWithHyphen = String.format("%s-%s-%s", imei.substring(0, 8), imei.substring(8, 14), imei.substring(14));

        } else if (len == 14) {
            imeiWithHyphen = String.format("%s-%s", imei.substring(0, 8), imei.substring(8, 14));
        }

        KinLog.i(TAG, "FormattedIMEI imeiWithHyphen: " + imeiWithHyphen);

        return imeiWithHyphen;
    }


    /**
     * A device ID is parsed as a decimal long and used for both halves, giving the same UUID on
     * every call; Long.parseLong throws NumberFormatException for anything that is not a decimal
     * number within long range. With no device ID a random UUID is used, so the value changes on
     * each call.
     */
    public static String getUUid() {

        TelephonyManager telephonyMgr = (TelephonyManager) NgnApplication.getContext().getSystemService(
                Context.TELEPHONY_SERVICE);

        UUID uid = null;

        String deviceId = telephonyMgr.getDeviceId();

        if (deviceId != null) {

            long MSBLSB = Long.parseLong(deviceId);

            uid = new UUID(MSBLSB, MSBLSB);

        } else {
            KinLog.i(TAG, "uid : ");
            uid = UUID.randomUUID();
        }

        KinLog.i(TAG, "uid : " + uid);

        String sipinstance = uid.toString();

        return sipinstance;

    }

    /**
     * Builds a quoted instance string such as "\"<urn:gsma:imei:12345678-901234-5>\"" from a 14-
     * or 15-character device ID; GSM phones use the gsma imei form and every other phone type the
     * 3gpp2 meid form. Otherwise it falls back to a urn:uuid value from getUUid.
     */
    public static String getSipInstance() {

        KinLog.i(TAG, "getSipInstance");

        String sipInstance;
        String imeiWithHyphen = null;

        TelephonyManager mtelMangaer = (TelephonyManager) NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        String imei = UIUtils.getIMEIFromDevice();

        if (imei != null) {

            int len = imei.length();

            if (len == 14 || len == 15) {

                imeiWithHyphen = UIUtils.getFormattedIMEI(imei, len);

            } else {
                KinLog.i(TAG, "getSipInstance imei length is 14 or 15");
            }
        }

        KinLog.i(TAG, "getSipInstance " + imeiWithHyphen);

        if (imeiWithHyphen != null) {

            int phoneType = mtelMangaer.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {

                sipInstance = "\"<urn:gsma:imei:" + imeiWithHyphen + ">\"";

            } else {

                sipInstance = "\"<urn:3gpp2:meid:" + imeiWithHyphen + ">\"";
            }

        } else {

            sipInstance = "\"<urn:uuid:" + UIUtils.getUUid() + ">\"";
        }

        return sipInstance;
    }

    /**
     * Selects which checks performSIMChecks runs after the common SIM-state test.
     */
    public enum SIMCheckType {
        ACTIVATION_SIM_CHECK,
        REGSITRATION_SIM_CHECK
    }

    /**
     * Returns false when the SIM is absent or network-locked, whatever the check type; other SIM
     * states pass that test. The line number is read only for logging.
     */
    public static boolean performSIMChecks(SIMCheckType checkType, String[] plmnArray) {

        KinLog.d(TAG, "Enter Perform SIM Check " + checkType);
        boolean simCheck = true;

        TelephonyManager teleManager = (TelephonyManager) NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        String msisdn = teleManager.getLine1Number();
        String imsi = teleManager.getSubscriberId();
        KinLog.d(TAG, "Msisdn is : " + msisdn);
        KinLog.d(TAG, "IMSI is : " + imsi);
        if (teleManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT || teleManager.getSimState() == TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
            KinLog.w(TAG, "SIM_STATE_ABSENT | SIM_STATE_NETWORK_LOCKED");
            simCheck = false;
        } else {
            // For activation, a missing subscriber ID fails, and so does any plmnArray that is
            // non-null and has at least one entry.
            if (checkType.equals(SIMCheckType.ACTIVATION_SIM_CHECK)) {
                if (NgnStringUtils.isNullOrEmpty(imsi)) {
                    KinLog.d(TAG, "Msisdn is : " + msisdn);
                    KinLog.d(TAG, "IMSI is : " + imsi);
                    simCheck = false;
                } else if (plmnArray != null && plmnArray.length > 0) {
                    KinLog.d(TAG, "PMLN is > 0 : " + plmnArray.length);
                    simCheck = false;
                }
            } else if (checkType.equals(SIMCheckType.REGSITRATION_SIM_CHECK)) {
                // Mode 0 is MODE_PRIVATE; the stored IMSI defaults to an empty string when none
                // was saved.
                SharedPreferences pref = NgnApplication.getContext().getSharedPreferences("com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
                String storedImsi = pref.getString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
                String storedMSISDN = pref.getString("ACTIVATION_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
                KinLog.d(TAG, "Stored Msisdn is : " + storedMSISDN);
                KinLog.d(TAG, "Stored IMSI is : " + storedImsi);
                // The stored IMSI must equal the current one; with nothing stored, "" fails
                // against any non-empty IMSI, and a null current IMSI always fails because
                // equals(null) is false.
                if (!storedImsi.equals(imsi)) {
                    simCheck = false;
                } else {
                    simCheck = true;
                }
            }
        }
        return simCheck;
    }

    // Group MMS is disabled when the configured MMSC URL is empty
    public static void updateGroupMmsConfiguration() {
        String mmscURL = NgnEngine.getInstance().getConfigurationService()
                .getString("MMSC_URL_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");

        KinLog.d(TAG, "updateGroupMmsConfiguration mmscURL: " + mmscURL);

        INgnConfigurationService ngnConfigService = NgnEngine.getInstance().getConfigurationService();
        // Only an empty URL disables group MMS; any other value, including null, enables it, and
        // each branch commits at once so the setting is saved.
        if (mmscURL != null && mmscURL.isEmpty()) {
            ngnConfigService.putBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
            ngnConfigService.commit();
        } else {
            ngnConfigService.putBoolean("MMS_GROUP_MMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
            ngnConfigService.commit();
        }
    }

}
