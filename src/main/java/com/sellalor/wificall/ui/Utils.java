/*
 * Static helpers for the messaging and Wi-Fi calling screens. They pick a contact's number for
 * calls or shortcuts, build launcher shortcuts, crop and round avatars, read Wi-Fi and
 * registration state, find contacts by name or number, and read activation settings from
 * configuration. The shutdown path goes through terminateApp, which stops engine timers, the
 * engine, the screens and the logger. It then either disables the startup receiver, or enables it
 * and arms an in-process exit timer followed by a restart alarm. That path shares static flags
 * with runSystemExitTimer, stopSystemExitTimer and isAppRestarting, and only changeItemColor needs
 * a Utils instance.
 */
package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.ConversationDetailFragment.DefaultNumber;
import com.selnevan.ello.ApplicationInitiateReceiver;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.logging.LoggerService;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class Utils {
	public static final String TAG = "SmartChat:" + "Utils";
	/**
	 * Phone-type codes compared against NgnPhoneNumber.getAndroidPhoneType(). getDefaultNumber
	 * also uses them as its preference order: MOBILE first, then HOME, WORK and OTHERS. OTHERS
	 * also catches every type that equals none of the first three.
	 */
	public static final int HOME =1;
	public static final int MOBILE =2;
	public static final int WORK = 3;
	public static final int OTHERS = 4;
	/**
	 * Holds the background that changeItemColor saves on ACTION_DOWN and restores on ACTION_UP or
	 * ACTION_CANCEL. It starts as null, so an UP or CANCEL reaching an instance that never saw
	 * DOWN sets a null background.
	 */
	private Drawable prevBgColor;
	/**
	 * Shared between homeScreenShortcut and prepareShortcutIntent. The first replaces it with a
	 * fresh Intent on each call and the second adds the launch intent and label to it, so those
	 * two steps must run in that order.
	 */
	private static Intent mShortcutIntent;
	public static boolean isWiFiCallingLaunch = false;
	private static final int SHOW_SHUTDOWN_PROGRESS_DIALOG = 1;
	private static final int DISMISS_SHUTDOWN_PROGRESS_DIALOG = 2;
	/**
	 * Delay in milliseconds from terminateApp to the restart alarm. It is longer than the 8000 ms
	 * exit timer, so the process has already been told to exit by the time the alarm goes off.
	 */
	private static final int APP_RESTART_TIMER = 10000;
	private static Intent appRestartExpiryIntent = new Intent("com.selnevan.ello.ALARM_APP_RESTART_TIMER");
	/**
	 * Built once when the class loads, from the application context, so
	 * NgnApplication.getContext() must already return a context at that point. Because this one
	 * PendingIntent is reused, AlarmManager.cancel in terminateApp matches it and drops any
	 * earlier restart alarm before a new one is set.
	 */
	private static final PendingIntent mAppRestartExpiry = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, appRestartExpiryIntent, 0);
	/**
	 * Delay in milliseconds before the posted exit runnable calls System.exit(0).
	 */
	private static final int ALARM_TIMER_SYSTEMEXIT = 8000; 
	/**
	 * True from the moment runSystemExitTimer posts the runnable until the runnable fires or
	 * stopSystemExitTimer removes it. The runnable ends the process only while this is true.
	 */
	private static boolean bIsSystemExitTimerRunning = false;
	/**
	 * Set by terminateApp when restarting and cleared only by the exit runnable, just before
	 * System.exit. stopSystemExitTimer leaves it as it is. Read through isAppRestarting.
	 */
	private static boolean bIsAppRestarting = false;

    /**
     * Created lazily on the main looper by runSystemExitTimer and reset to null by the runnable
     * when it fires. stopSystemExitTimer keeps it, so the next run reuses it.
     */
    private static Handler systemExitHandler = null;
    private static Runnable systemExitRunnable = null;

	/**
	 * Installs or removes a launcher shortcut that opens HandleShortcut for one contact or group.
	 * It goes ahead only when a launcher activity carries the same label as this app. For a
	 * contact without a number it first looks one up by id. It then builds the shortcut intent,
	 * picks an icon when adding, sets the install or uninstall launcher action and broadcasts it.
	 * Any exception is logged and swallowed, so the caller gets no failure signal.
	 */
	public static void homeScreenShortcut(Context context, int id, String displayName, String displayNumber,
            int threadId,boolean isGroup,boolean addToHomeScreen) {
	    KinLog.i(TAG, "homeScreenShortcut");
	    KinLog.i(TAG, "id : " + id + " displayName : " + displayName + " number : " + displayNumber + " threadId : " + threadId);

	    try{
            Context mContext = context;

            // check that the app has a launcher entry -- starts
            boolean flag = false;
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            } catch (final NameNotFoundException e) {
            }
            // This label is the text that the launcher entries below are matched against.
            final String appName = (String) packageManager.getApplicationLabel(applicationInfo);
            KinLog.d(TAG, "appName : " + appName);
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> res = packageManager.queryIntentActivities(mainIntent, 0);

            // Stops at the first launcher activity whose label equals the app label. The match is
            // on label text only, not on package.
            for (int k = 0; k < res.size(); k++) {
                if (res.get(k).activityInfo.loadLabel(packageManager)
                        .toString().equals(appName)) {
                    flag = true;
                    break;
                }
            }
            KinLog.d(TAG, "flag : " + flag);
            // check that the app has a launcher entry -- ends

            if (flag) {
                // A fresh intent on each call keeps extras from an earlier shortcut, such as an
                // icon bitmap, from carrying over into this broadcast.
                mShortcutIntent = new Intent();

                // Only a one-to-one contact with a blank number is resolved here; groups keep the
                // number that was passed in. An id of zero or less leaves the number blank. A
                // single stored number is used as is. With several, getDefaultNumber with
                // forOptions true picks by type and smart-chat flag and ignores any stored
                // default.
                if (!isGroup && (displayNumber == null || displayNumber.trim().length() == 0)) {
                    if(id > 0) {
                        List<NgnPhoneNumber> numberList =
                                NgnEngine.getInstance().getContactService().getContactInformation(id);
                        if (numberList == null) {
                            KinLog.d(TAG, "numberlist is null");
                        } else if (numberList.size() == 1) {
                            displayNumber = numberList.get(0).getNumber();
                        } else {
                            DefaultNumber defaultNumber = getDefaultNumber(numberList, false, true);
                            if (defaultNumber == null) {
                                KinLog.d(TAG, "defaultNumber is null");
                            } else {
                                displayNumber = defaultNumber.number;
                            }
                        }
                    }
                }

                // Must come after mShortcutIntent is created above, since it writes the launch
                // intent and label into that field.
                prepareShortcutIntent(id, displayName, displayNumber, threadId, isGroup);
                
                // The icon is prepared only when adding. The uninstall broadcast carries just the
                // launch intent and label set by prepareShortcutIntent.
                if(addToHomeScreen) {
                    
                    Bitmap bitmap = null;
                    if (isGroup) {
                        bitmap = getGroupPhoto(id, mContext);
                    } else {
                        bitmap = getContactPhoto(id, mContext);
                    }
                    
                    // A real photo is attached as a bitmap extra. Without one, a bundled avatar is
                    // referenced as a resource instead, the group or the contact variant depending
                    // on isGroup.
                    if (bitmap != null) {
                        KinLog.d(TAG, "for EXTRA_SHORTCUT_ICON bitmap : " + bitmap);
                        mShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                    } else {
                        if (isGroup) {
                            KinLog.i(TAG, "bitmap is null : get default group avatar");
                            mShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(context,
                                            R.drawable.ic_avatar_group_shortcut));
                        } else {
                            KinLog.i(TAG, "bitmap is null : get default contact avatar");
                            mShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                    Intent.ShortcutIconResource.fromContext(context,
                                            R.drawable.ic_avatar_contact_shortcut));
                        }
                    }
                    KinLog.i(TAG, "INSTALL_SHORTCUT");
                    mShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                } else {
                    KinLog.i(TAG, "UNINSTALL_SHORTCUT");
                    mShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                }
                
                
                // sendBroadcast returns without any result, so whether a launcher acted on the
                // shortcut is not known here.
                mContext.sendBroadcast(mShortcutIntent);
                KinLog.i(TAG, "broadcast sent");
            }
        } catch (Exception e) {
            KinLog.e(TAG,"Exception : "+e.toString());
        }
    }


    /**
     * Builds the intent the shortcut will launch: ACTION_MAIN to HandleShortcut carrying the name,
     * number, thread id and group flag, plus contact_id for non-groups only, with type set to
     * shortcut. It then stores that intent and the shortcut label on mShortcutIntent, so
     * mShortcutIntent must be non-null when this is called.
     */
    private static void prepareShortcutIntent(int id, String displayName, String displayNumber,
            int threadId, boolean isGroup) {
        KinLog.i(TAG, "prepareShortcutIntent");
        Intent createShortcutIntent = new Intent(NgnApplication.getContext(), HandleShortcut.class);
        createShortcutIntent.setAction(Intent.ACTION_MAIN);
        createShortcutIntent.putExtra("is_group", isGroup);
        createShortcutIntent.putExtra("contact_name", displayName);
        createShortcutIntent.putExtra("contact_number", displayNumber);
        createShortcutIntent.putExtra("thread_id", threadId);
        if(!isGroup) {
            createShortcutIntent.putExtra("contact_id", id);
        }
        createShortcutIntent.putExtra("type", "shortcut");
        createShortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY); 

        mShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createShortcutIntent);
        mShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, displayName);
    }


	/**
	 * Picks one number for a contact and returns it with its type. Unless forOptions is set, the
	 * first entry flagged as the default messaging number (when forMessaging) or default calling
	 * number wins at once. Otherwise smart-chat numbers are grouped by type and the
	 * lexicographically smallest string is kept per type. The type order MOBILE, HOME, WORK,
	 * OTHERS decides among them. If there is no smart-chat number, the same selection runs over
	 * all numbers. Null entries are skipped, and null is returned when nothing qualifies.
	 */
	public static DefaultNumber getDefaultNumber (List<NgnPhoneNumber> numberList, boolean forMessaging, boolean forOptions) {
        DefaultNumber result = null;
        String selectedNumber;
        int selectedType;
        
        // forOptions skips the stored-default lookup entirely, even when some entry carries the
        // default flag.
        if (!forOptions) {
            if (numberList != null) {
                for (NgnPhoneNumber phnum : numberList) {
                    if (phnum != null) {
                        if (forMessaging) {
                            if (phnum.isDefaultMessagingNumber()) {
                                selectedNumber = phnum.getNumber();
                                selectedType = phnum.getAndroidPhoneType();
                                DefaultNumber entry = new DefaultNumber(selectedType, selectedNumber);
                                result = entry;
                                KinLog.i(TAG, "Found already existing default number");
                                return result;
                            }
                        } else {
                            if (phnum.isDefaultCallingNumber()) {
                                selectedNumber = phnum.getNumber();
                                selectedType = phnum.getAndroidPhoneType();
                                DefaultNumber entry = new DefaultNumber(selectedType, selectedNumber);
                                result = entry;
                                KinLog.i(TAG, "Found already existing default number");
                                return result;
                            }
                        }
                    } else {
                        KinLog.w(TAG, "phnum is NULL : Contacts are being deleted / updated..");
                    }
                }
            } else {
                KinLog.w(TAG, "numberList is NULL : Contacts are being deleted / updated..");
            }
        }
        
        String mobile = null;
        String home = null;
        String work = null;
        String others = null;     
        
        if (numberList != null) {

            // Example: smart-chat numbers MOBILE 5550, MOBILE 1234 and HOME 1111 leave mobile as
            // 1234, because 5550.compareTo(1234) is positive. MOBILE outranks HOME, so the result
            // is (MOBILE, 1234). The comparison is on strings, so 100 is kept over 99, because the
            // character 1 sorts before 9.
            for (NgnPhoneNumber phnum : numberList) {
                if (phnum != null) {
                    if (phnum.getIsSmartChat()) {
                        if (phnum.getAndroidPhoneType() == MOBILE) {
                            if (mobile == null) {
                                mobile = phnum.getNumber();
                            } else if (mobile.compareTo(phnum.getNumber()) > 0) {
                                mobile = phnum.getNumber();
                            }
                        } else if (phnum.getAndroidPhoneType() == HOME) {
                            if (home == null) {
                                home = phnum.getNumber();
                            } else if (home.compareTo(phnum.getNumber()) > 0) {
                                home = phnum.getNumber();
                            }
                        } else if (phnum.getAndroidPhoneType() == WORK) {
                            if (work == null) {
                                work = phnum.getNumber();
                            } else if (work.compareTo(phnum.getNumber()) > 0) {
                                work = phnum.getNumber();
                            }
                        } else {
                            if (others == null) {
                                others = phnum.getNumber();
                            } else if (others.compareTo(phnum.getNumber()) > 0) {
                                others = phnum.getNumber();
                            }
                        }
                    }
                } else {
                    KinLog.w(TAG, "phnum is NULL :: Contacts are being deleted / updated..");
                }
            }
        } else {
            KinLog.w(TAG, "numberList is NULL :: Contacts are being deleted / updated..");
        }
        
        if (mobile != null) {
            DefaultNumber entry = new DefaultNumber(MOBILE, mobile);
            result = entry;
            KinLog.i(TAG, "Found smart chat user with MOBILE");
        } else if (home != null) {
            DefaultNumber entry = new DefaultNumber(HOME, home);
            result = entry;
            KinLog.i(TAG, "Found smart chat user with HOME");
        } else if (work != null) {
            DefaultNumber entry = new DefaultNumber(WORK, work);
            result = entry;
            KinLog.i(TAG, "Found smart chat user with WORK");            
        } else if (others != null) {
            DefaultNumber entry = new DefaultNumber(OTHERS, others);
            result = entry;            
            KinLog.i(TAG, "Found smart chat user with OTHERS");
        } else {            
            // Reached only when no smart-chat number was found. It resets the four slots and
            // repeats the same per-type minimum over every non-null entry, regardless of the
            // smart-chat flag.
            mobile = home = work = others = null;
            if (numberList != null) {
                for (NgnPhoneNumber phnum : numberList) {
                    if (phnum != null) {
                        if (phnum.getAndroidPhoneType() == MOBILE) {
                            if (mobile == null) {
                                mobile = phnum.getNumber();
                            } else if (mobile.compareTo(phnum.getNumber()) > 0) {
                                mobile = phnum.getNumber();
                            }
                        } else if (phnum.getAndroidPhoneType() == HOME) {
                            if (home == null) {
                                home = phnum.getNumber();
                            } else if (home.compareTo(phnum.getNumber()) > 0) {
                                home = phnum.getNumber();
                            }
                        } else if (phnum.getAndroidPhoneType() == WORK) {
                            if (work == null) {
                                work = phnum.getNumber();
                            } else if (work.compareTo(phnum.getNumber()) > 0) {
                                work = phnum.getNumber();
                            }
                        } else {
                            if (others == null) {
                                others = phnum.getNumber();
                            } else if (others.compareTo(phnum.getNumber()) > 0) {
                                others = phnum.getNumber();
                            }
                        }
                    } else {
                        KinLog.w(TAG, "phnum is NULL ::: Contacts are being deleted / updated..");
                    }
                }
            } else {
                KinLog.w(TAG, "numberList is NULL ::: Contacts are being deleted / updated..");
            }
            
            if (mobile != null) {
                DefaultNumber entry = new DefaultNumber(MOBILE, mobile);
                result = entry;
                KinLog.i(TAG, "Found user with MOBILE");
            } else if (home != null) {
                DefaultNumber entry = new DefaultNumber(HOME, home);
                result = entry;
                KinLog.i(TAG, "Found user with HOME");
            } else if (work != null) {
                DefaultNumber entry = new DefaultNumber(WORK, work);
                result = entry;
                KinLog.i(TAG, "Found user with WORK");           
            } else if (others != null) {
                result = new DefaultNumber(OTHERS, others);
                KinLog.i(TAG, "Found user with OTHERS");
            } else {
                // Reached with a null or empty list, or one holding only null entries. The result
                // then stays null.
                KinLog.w(TAG, "This case should not come as at least one number would be present");
            }
        }
        
        return result;    
	}
	
    /**
     * Returns the first entry marked as the default calling number, as type and number, or null.
     * Unlike getDefaultNumber, a null entry ends the scan at once, so a flagged number after it is
     * not found. No fallback by type is attempted.
     */
    public static DefaultNumber getDefaultCallingNumberFromDB(List<NgnPhoneNumber> numberList) {
        DefaultNumber result = null;
        String selectedNumber;
        int selectedType;

        if (numberList != null) {
            for (NgnPhoneNumber phnum : numberList) {
                if (phnum == null) {
                    KinLog.w(TAG, "phnum is NULL : Contacts are being deleted / updated..");
                    break;
                }

                KinLog.d(TAG, "phnum.getNumber() : " + phnum.getNumber());
                if (phnum.isDefaultCallingNumber()) {
                    selectedNumber = phnum.getNumber();
                    selectedType = phnum.getAndroidPhoneType();
                    DefaultNumber entry = new DefaultNumber(selectedType, selectedNumber);
                    result = entry;
                    KinLog.i(TAG, "Found already existing default number");
                    return result;
                } else {
                    // Logged for each non-default entry examined, not once per list.
                    KinLog.w(TAG, "no default calling number in DB");
                }
            }
        } else {
            KinLog.w(TAG, "numberList is NULL : Contacts are being deleted / updated..");
        }

        return result;
    }
	
	/**
	 * Returns the contact's photo cropped to a centered square with rounded corners. It returns
	 * null for an id of zero or less, an unknown contact, or a contact without a photo, and
	 * homeScreenShortcut then falls back to a bundled avatar.
	 */
	private static Bitmap getContactPhoto(int contactId, Context mContext) {
        KinLog.i(TAG, "getContactPhoto");
        if(contactId <= 0) {
            return null;
        }
        
        NgnContact contact = NgnEngine.getInstance().getContactService().getContactById(contactId);
        if(contact == null) {
            return null;
        }
        
        final Bitmap bitmap = contact.getPhoto();
        if (bitmap != null) {
            Bitmap contactPicture = getRoundedCornerBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 1, 1);
            return contactPicture;
        }
        
        return null;
	}
    
    /**
     * Same flow as getContactPhoto, except that the bitmap is loaded through ProviderUtil by group
     * id.
     */
    private static Bitmap getGroupPhoto(int groupId, Context mContext) {
        KinLog.i(TAG, "getGroupPhoto");
        if(groupId <= 0) {
            return null;
        }
        
        Bitmap bitmap = ProviderUtil.getGroupPhotoById(mContext, groupId);
        if (bitmap != null) {
            Bitmap groupPicture = getRoundedCornerBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 1, 1);
            return groupPicture;
        }
        
        return null;
    }

	/**
	 * Crops rawBitmap to xRatio:yRatio with resizeImage, then draws it through a rounded-rectangle
	 * mask of size w by h. The corner radius is a tenth of the smaller side. The mask is painted
	 * first, and SRC_IN then keeps bitmap pixels only where the mask exists, so the corners come
	 * out transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap rawBitmap, int w, int h, int xRatio, int yRatio) {
		KinLog.d(TAG, "Enter getRoundedCornerBitmap width: " + w + " height : " + h);
		// crop the image to the xRatio:yRatio aspect ratio
		Bitmap input = resizeImage(rawBitmap, xRatio, yRatio);
		// ARGB_8888 keeps an alpha channel, which the transparent corners rely on.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		// Example: w 200 and h 150 give a corner radius of 15.
		final float roundPx = findRadius(w, h);

		paint.setAntiAlias(true);
		// Clears the new canvas to fully transparent before the mask is drawn.
		canvas.drawARGB(0, 0, 0, 0);
		// Under SRC_IN only the mask's alpha matters, so this grey never shows in the output.
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Drawn at the origin without scaling. With a 1:1 crop of a 200 by 100 photo, the 100 by
		// 100 square covers the left half and the right half stays transparent.
		canvas.drawBitmap(input, 0, 0, paint);
		KinLog.d(TAG, "Exit getRoundedCornerBitmap");
		return output;
	}

	/**
	 * Returns the contact photo without cropping, or its background variant when isForFg is true.
	 * A missing photo, or an id of zero or less, yields the large default contact avatar taken
	 * from resources.
	 */
	public static Bitmap getContactPhotoWithOutRoundedCorners(int contactId,boolean isForFg) {

	    KinLog.i(TAG, "getContactPhotoWithOutRoundedCorners");
        Bitmap contactPicture;
        if(contactId > 0) {
            NgnContact contact = null;
            contact = NgnEngine.getInstance().getContactService().getContactById(contactId);
            if(isForFg){
                 contactPicture = contact.getPhotoBg();
            }else{
                 contactPicture = contact.getPhoto();
            }
            if (contactPicture == null) {
                BitmapDrawable drawable = (BitmapDrawable) NgnApplication.getContext().getResources().getDrawable(R.drawable.ic_avatar_contact_large);
                contactPicture = drawable.getBitmap();
            }
        } else {
            BitmapDrawable drawable = (BitmapDrawable) NgnApplication.getContext().getResources().getDrawable(R.drawable.ic_avatar_contact_large);
            contactPicture = drawable.getBitmap();
        }
        return contactPicture;
	}

	/**
	 * Returns one tenth of the smaller argument using integer division; for example, 95 and 120
	 * give 9. Only the minimum is used, so the order in which callers pass width and height does
	 * not change the result.
	 */
	private static int findRadius(int h, int w) {
		KinLog.d(TAG,"Enter findRadius");
		int tenthPart;
		if (h > w) {
			tenthPart = w / 10;
		} else {
			tenthPart = h / 10;
		}
		KinLog.d(TAG, "Exit findRadius : tenthPart = " + tenthPart);
		return tenthPart;
	}

	/**
	 * Crops the largest xRatio:yRatio region centered in originalImage, without scaling. Landscape
	 * input keeps the height and trims width from both sides, but switches to keeping the width if
	 * the wanted width would exceed it. Portrait or square input keeps the width and trims the
	 * height. Returns null when the computed size is not positive.
	 */
	public static Bitmap resizeImage(Bitmap originalImage, int xRatio, int yRatio) {
		KinLog.d(TAG, "Enter resizeImage");
		Bitmap resizedImage = null;
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		int yVal, xVal;
		int finalWidth, finalHeight;
		int diffVal = 0;
		int diffValX = 0;
		int diffValY = 0;

		KinLog.d(TAG, "resizeImage width : " + width + " ; height : " + height + " ; xRatio : " + xRatio + " ; yRatio : " + yRatio);
		if (width > height) {

			// Example, 1:1 on 200 by 100: xVal is 100 and diffVal is 50, so the crop starts at x
			// 50, y 0 and is 100 by 100.
			xVal = ((xRatio * height) / yRatio);
			diffVal = (width - xVal) / 2;
			finalWidth = xVal;
			finalHeight = height;
			// Example, 3:1 on 200 by 100: xVal 300 is wider than the image, so yVal becomes 66 and
			// diffVal 17, giving a 200 by 66 crop starting at y 17.
			if (finalWidth > width) {
				yVal = ((yRatio * width) / xRatio);
				diffVal = (height - yVal) / 2;
				finalWidth = width;
				finalHeight = yVal;
			}
		} else {
			// Example, 1:1 on 100 by 200: yVal 100 and diffVal 50 crop 100 by 100 starting at y
			// 50. A square input gives diffVal 0 and returns the whole image.
			yVal = ((yRatio * width) / xRatio);
			diffVal = (height - yVal) / 2;
			finalWidth = width;
			finalHeight = yVal;
		}
		// The offset applies only to the axis that was shortened; the other axis starts at 0.
		if (diffVal < width && finalWidth != width) {
			diffValX = diffVal;
		}
		if (diffVal < height && finalHeight != height) {
			diffValY = diffVal;
		}
		KinLog.d(TAG, "resizeImage finalWidth : " + finalWidth + " ; finalHeight : " + finalHeight + " diffValX : " + diffValX + " diffValY: " + diffValY);
		// Bitmap.createBitmap rejects sizes that are not positive, so a zero size returns null
		// instead. For example, 3:1 on a 2 by 10 image gives a height of 0.
		if (finalWidth > 0 && finalHeight > 0) {
			resizedImage = Bitmap.createBitmap(originalImage, diffValX, diffValY, finalWidth, finalHeight);
		}
		KinLog.d(TAG, "Exit resizeImage");
		return resizedImage;

	}

	@SuppressLint("NewApi")
	public void changeItemColor(View v, MotionEvent event, Context ctx) {
		KinLog.i(TAG, "changeItemColor:" + event.getAction() + " prevBgColor:" + prevBgColor);
		Resources res = ctx.getResources();
		if (v != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				prevBgColor = v.getBackground();
				// setBackground exists from API 16 on. Older releases use the deprecated
				// setBackgroundDrawable, which has the same effect.
				if (Build.VERSION.SDK_INT >= 16) {
					v.setBackground(res.getDrawable(R.drawable.conversation_list_background_pressed));
				} else {
					v.setBackgroundDrawable(res.getDrawable(R.drawable.conversation_list_background_pressed));
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (Build.VERSION.SDK_INT >= 16) {
					v.setBackground(prevBgColor);
				} else {
					v.setBackgroundDrawable(prevBgColor);
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (Build.VERSION.SDK_INT >= 16) {
					v.setBackground(prevBgColor);
				} else {
					v.setBackgroundDrawable(prevBgColor);
				}
			}
		}
	}

	/**
	 * Linkify.ALL turns the web addresses, email addresses, phone numbers and map addresses in the
	 * current text into links. Text set on the view later is not linkified by this call.
	 */
	public static void enableLinks(TextView textBox, Context ctx) {
		Linkify.addLinks(textBox, Linkify.ALL);
		textBox.setLinkTextColor(ctx.getResources().getColor(R.color.link_green));
	}

	/**
	 * Returns the current Wi-Fi SSID without its surrounding quotes, or null when there is no
	 * active network. On devices matched by the device check in UIUtils, the SSID is read only
	 * while the active network is Wi-Fi, CONNECTED and available. On other devices it is read
	 * whenever any active network exists, Wi-Fi or not, using whatever WifiManager reports.
	 */
	public static String getConnectedAPName() {

        String ssid = null;

        ConnectivityManager conMan =  (ConnectivityManager) NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        if (netInfo != null) {
            NetworkInfo.DetailedState detailedState = netInfo.getDetailedState();
            WifiManager mWifiManager = (WifiManager) SmartChatApplication.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = mWifiManager.getConnectionInfo();
            if (wInfo != null) {
                if(UIUtils.isSamsungS3() ){
                    KinLog.i(TAG, "S3 device"+ Build.MODEL.toLowerCase());

                    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        KinLog.d(TAG,"getRegistationStaus: detailedState : " + detailedState);
                        if (detailedState == NetworkInfo.DetailedState.CONNECTED && netInfo.isAvailable()) {
                            ssid = FeaturesUtil.removeDoubleQuotes(wInfo.getSSID());
                        }
                    }
                }
                else{
                    ssid = FeaturesUtil.removeDoubleQuotes(wInfo.getSSID());
                }

            }
        }

        return ssid;
	}
	
	/**
	 * Maps the registration status from RegistrationRulesUtil to a localized message. Only the
	 * registered and AP-not-enabled messages get the SSID appended, read with the same device rule
	 * as getConnectedAPName. A status not listed in the switch returns null.
	 */
	public static String getRegistationStaus(){
		String reg_status = null;
        WifiManager mWifiManager = (WifiManager) SmartChatApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = mWifiManager.getConnectionInfo();
        String ssid=null;
        ConnectivityManager conMan =  (ConnectivityManager) NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // Stays null without an active network, which also fails the CONNECTED test below.
        NetworkInfo.DetailedState detailedState = null;
        if (netInfo != null) {
            detailedState = netInfo.getDetailedState();
        }

        if(wInfo!=null){
            if(UIUtils.isSamsungS3() ){
                KinLog.i(TAG, "S3 device"+ Build.MODEL.toLowerCase());
                if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    KinLog.d(TAG,"getRegistationStaus: detailedState : " + detailedState);
                    if (detailedState == NetworkInfo.DetailedState.CONNECTED && netInfo.isAvailable()) {
                        ssid = FeaturesUtil.removeDoubleQuotes(wInfo.getSSID());
                    }
                }
            } else {
                ssid = FeaturesUtil.removeDoubleQuotes(wInfo.getSSID());
            }
        }
        switch (RegistrationRulesUtil.getCurrentRegStatus()) {
            case STATUS_WIFI_CALLING_NOT_ENABLED:
                reg_status = SmartChatApplication.getContext().getString(R.string.wiFi_calling_disabled);
                break;
            case STATUS_APP_NOT_DEFAULT:
                reg_status = SmartChatApplication.getContext().getString(R.string.default_messaging_app);
                break;
            case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
                reg_status = SmartChatApplication.getContext().getString(R.string.cellularcallactive_notrovedin);
                break;
            case STATUS_NOT_REGISTERED:
                reg_status = SmartChatApplication.getContext().getString(R.string.wifi_inactive);
                break;
            case STATUS_REGISTERED:
                reg_status = SmartChatApplication.getContext().getString(R.string.wifi_active_on)+ssid;
                break;
            case STATUS_NOT_REGISTERED_MSG_PROCESSING:
                reg_status = SmartChatApplication.getContext().getString(R.string.unsupposrtedsms_mms_processing);
                break;
            case STATUS_CONNECTING:
                reg_status = SmartChatApplication.getContext().getString(R.string.str_started_rssi_polling);
                break;
            case STATUS_NOT_REGISTERED_WEAK_RSSI:
                reg_status = SmartChatApplication.getContext().getString(R.string.weak_wifi_signal);
                break;
            case STATUS_NOT_REGISTERED_AP_NOT_ENABLED:
                    reg_status = SmartChatApplication.getContext().getString(R.string.ap_not_enabled)+ssid;
                break;
            case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
                reg_status = SmartChatApplication.getContext().getString(R.string.not_connected_to_wifi);
                break;
           default:
				KinLog.i(TAG, "getRegistationStaus : Default case:");
				break;
		}
		return reg_status;

	}

	/**
	 * Deletes the smartchat.db database and its journal file, but only while the init-done flag in
	 * configuration is false. Failures are caught and logged.
	 */
	private static void deleteAppDataBase() {
        KinLog.i(TAG, "deleteAppDataBase()");
        boolean isAppInitDone = NgnEngine.getInstance().getConfigurationService().getBoolean("GENERAL_APPLICATION_INIT_DONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        boolean isChatUpdatesDone = NgnEngine.getInstance().getConfigurationService().getBoolean("GENERAL_EVENT_UPDATED.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        KinLog.i(TAG, "isAppInitDone : " + isAppInitDone + " isChatUpdatesDone : " + isChatUpdatesDone);
        if (!isAppInitDone) {
            
            try {
                NgnApplication.getContext().deleteDatabase("smartchat.db");
                // The journal path is built from the package name under the app data directory.
                // File.delete returns false rather than throwing when the file is absent.
                File  databaseJournal = new File("//data//data//"+NgnApplication.getContext().getPackageName()+"//databases//smartchat.db-journal");
                databaseJournal.delete();
            } catch (Exception e) {
                KinLog.e(TAG, "Exception while closing application : "+e.toString());
            }
        }
    }

    /**
     * Starts each Wi-Fi calling screen with NEW_TASK and CLEAR_TASK and the extra EXIT set to
     * true. CLEAR_TASK clears the task the activity would start in before starting it. The three
     * starts run one after another, ending with SettingsScreen.
     */
    private static void terminateWifiCallingAppActivities(Context context) {
        KinLog.i(TAG, "terminateWifiCallingAppActivities()");
        //Terminate WiFiCallingLauncher UI
        Intent wifiCallingLauncherIntent = new Intent(context, WiFiCallingLauncher.class);
        wifiCallingLauncherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        wifiCallingLauncherIntent.putExtra("EXIT", true);
        context.startActivity(wifiCallingLauncherIntent);
        
        //Terminate WiFiCallingSettingsScreen UI
        Intent wifiCallingSettingsIntent = new Intent(context, WiFiCallingSettingsScreen.class);
        wifiCallingSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        wifiCallingSettingsIntent.putExtra("EXIT", true);
        context.startActivity(wifiCallingSettingsIntent);
        
        //Terminate SettingsScreen UI
        Intent settingsIntent = new Intent(context, SettingsScreen.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        settingsIntent.putExtra("EXIT", true);
        context.startActivity(settingsIntent);
    }

    /**
     * Same pattern as terminateWifiCallingAppActivities for the messaging screens: each start
     * carries EXIT set to true and clears its task first. terminateApp runs this before the Wi-Fi
     * calling screens.
     */
    public static void terminateMessagingAppActivities(Context context) {
        KinLog.i(TAG, "terminateMessagingAppActivities()");
        //Terminate MessagesLauncher UI
        Intent messageLauncherIntent = new Intent(context, MessagesLauncher.class);
        messageLauncherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        messageLauncherIntent.putExtra("EXIT", true);
        context.startActivity(messageLauncherIntent);
        
        //Terminate ConversationLists UI
        Intent clvIntent = new Intent(context, ConversationLists.class);
        clvIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        clvIntent.putExtra("EXIT", true);
        context.startActivity(clvIntent);
        
        //Terminate ConversationDetailFragment UI
        Intent cdvIntent = new Intent(context, ConversationDetailFragment.class);
        cdvIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cdvIntent.putExtra("EXIT", true);
        context.startActivity(cdvIntent);
    }

	/**
	 * terminateApp runs this before NgnEngine.stop(), so none of these registration, keep-alive,
	 * subscribe, resend or download timers is left pending once the engine has stopped.
	 */
	private static void stopAllPendingTimers() {
        KinLog.i(TAG, "stopAllPendingTimers()");
        // stop RSSI polling timer
        RegistrationRulesUtil.stopRSSIPollingTimer();
        // stop registration retry timer
        NgnSipService.MySipCallback.stopAlarmTimerRegRetry();
        // stop RPACK timer
        NgnSipService.MySipCallback.stopAlarmForWiFiRPACKMessage();
        // stop registration refresh timer
        NgnSipService.MySipCallback.stopRegRefreshAlarmTimer();
        // stop keep alive timer
        NgnSipService.MySipCallback.stopKeepAliveAlarmTimer();
        // stop keep alive response timer
        NgnSipService.MySipCallback.stopKeepAlivetimeoutTimer();
        // stop stack stop timer
        NgnSipService.MySipCallback.stopStackStopTimer();
        // stop subscribe refresh timer
        NgnSipService.MySipCallback.stopSubscribeRefAlarmTimer();
        // stop resend message timers
        NgnSipService.MySipCallback.stopResendWiFiMessagesAlarm();
        NgnSipService.MySipCallback.stopResendMessagesAlarm();

        NgnSipService.MySipCallback.stopIpsecDPDTimer();
        NgnSipService.MySipCallback.stopCWAlarmTimer();
        // RCS: stop SOC timer
        RegistrationRulesUtil.stopSOCTimer();
        // MMS: stop download timer
        RegistrationRulesUtil.stopTimerForMMSDownload();
        // MMS: stop subscribe timers
        RegistrationRulesUtil.stopAlarmForNotifyExpiryTimer();

        KinLog.i(TAG, "In stopAllPendingTimers, All timers stopped");
    }

    /**
     * Shuts the app down, or restarts it when appRestart is true. It acts only when service
     * activation is done and also pullback is off, the user has confirmed the default SMS setting,
     * or this app is the default SMS app; otherwise it returns at once. Steps: stop pending
     * timers, stop NgnEngine, close the messaging and then the Wi-Fi calling screens, stop
     * LoggerService, then turn ApplicationInitiateReceiver on for a restart or off for an exit.
     */
    public static void terminateApp(Context context,boolean appRestart) {
        KinLog.i(TAG, "Enter terminateApp() appRestart: "+appRestart);
        boolean isUserConfDefaultSMSSettingsDone = Engine.getInstance().getConfigurationService().getBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        KinLog.i(TAG, "isUserConfDefaultSMSSettingsDone : "+isUserConfDefaultSMSSettingsDone);
        if (ServiceActivationUtil.isServiceActive(context) &&
                (!RegistrationRulesUtil.isPullbackEnabled() || isUserConfDefaultSMSSettingsDone || UIUtils.isDefaultSmsApp())) {
            stopAllPendingTimers();
            //1 stop NgnEngine
            NgnEngine.getInstance().stop();
            //2 terminate activities
            terminateMessagingAppActivities(context);
            terminateWifiCallingAppActivities(context);
            //3 stop Logging service
            boolean isLoggerServiceStopped = NgnApplication.getContext().stopService(new Intent(context, LoggerService.class));
            KinLog.d(TAG,"isLoggerServiceStopped: "+isLoggerServiceStopped);
            //4 enable (restart) or disable application initiate receiver
            if (appRestart) {
                PackageManager pm = NgnApplication.getContext().getPackageManager();
                ComponentName compName = new ComponentName(
                        NgnApplication.getContext(),
                        ApplicationInitiateReceiver.class);
                // DONT_KILL_APP keeps the process alive through the component change. On restart,
                // the exit timer started below ends the process instead.
                pm.setComponentEnabledSetting(compName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                // Set before the timer starts, so isAppRestarting reports true throughout the 8000
                // ms wait.
                bIsAppRestarting = true;
                runSystemExitTimer();
            } else {
                PackageManager pm = NgnApplication.getContext().getPackageManager();
                ComponentName compName = new ComponentName(
                        NgnApplication.getContext(),
                        ApplicationInitiateReceiver.class);
                pm.setComponentEnabledSetting(compName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } else {
            KinLog.i(TAG, "Service Activation not done/User Settings for Default App not done. Do not Terminate App. Return from here");
            return;
        }
    	
        if(appRestart) {
            // Cancel followed by set replaces any earlier restart alarm. ELAPSED_REALTIME counts
            // from boot and does not wake a sleeping device, so the broadcast can arrive later
            // than 10000 ms if the device sleeps.
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mAppRestartExpiry);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + APP_RESTART_TIMER, mAppRestartExpiry);
        }
        
    }
    
    /**
     * True from a restarting terminateApp until the exit runnable fires.
     */
    public static boolean isAppRestarting() {
        return bIsAppRestarting;
    }
    
    /**
     * Posts the exit runnable to the main thread, delayed by ALARM_TIMER_SYSTEMEXIT. The handler
     * and runnable are built only when the handler is null: they are rebuilt after the runnable
     * has fired and reused after stopSystemExitTimer. A second call before the first fires posts
     * the same runnable twice, and the first run exits the process.
     */
    private static void runSystemExitTimer() {
        
        KinLog.d(TAG,"runSystemExitTimer");
        
        if(systemExitHandler == null){
            systemExitHandler = new Handler(Looper.getMainLooper());
            systemExitRunnable = new Runnable() {
                @Override
                public void run() {
                    KinLog.i(TAG, "System exit Timer fired!!!!");
                    // Acts only while the running flag is set, and returns if the handler was
                    // already cleared. It resets the handler, runnable and both flags, then
                    // System.exit(0) ends the process with status 0.
                    if(bIsSystemExitTimerRunning) {
                        if(systemExitHandler!=null){
                            systemExitHandler = null;
                        }else{
                            return;
                        }
                        systemExitRunnable = null;
                        bIsSystemExitTimerRunning = false;
                        bIsAppRestarting = false;
                        System.exit(0);
                    }
                }
            };
        }

        systemExitHandler.postDelayed(systemExitRunnable, ALARM_TIMER_SYSTEMEXIT);
        bIsSystemExitTimerRunning = true;

    }
    
    /**
     * Removes the pending exit runnable and clears the running flag when one is posted; otherwise
     * it does nothing. bIsAppRestarting is left unchanged.
     */
    public static void stopSystemExitTimer() {
        
        KinLog.d(TAG,"stopSystemExitTimer");
        
        if(systemExitHandler != null && systemExitRunnable != null && bIsSystemExitTimerRunning){
            systemExitHandler.removeCallbacks(systemExitRunnable);
            bIsSystemExitTimerRunning = false;
        }

    }
    
    /**
     * Grows childView's touch area by extraPadding pixels on every side by installing a
     * TouchDelegate on parentView. The work is posted so that it runs after the pending layout
     * pass, when getHitRect reports the child's real bounds. A view holds a single TouchDelegate,
     * so a second call on the same parent replaces the first.
     */
    public static void increaseClickArea(final View parentView, final View childView, final int extraPadding) {
        parentView.post(new Runnable() {
            @Override
            public void run() {
                // Get the child's bounds
                final Rect bounds = new Rect();
                childView.getHitRect(bounds);

                // Add the extra padding
                bounds.top -= extraPadding;
                bounds.left -= extraPadding;
                bounds.right += extraPadding;
                bounds.bottom += extraPadding;

                // Set as the delegate
                parentView.setTouchDelegate(new TouchDelegate(bounds, childView));
            }
        });
    }

    /**
     * Extracts the user part of a SIP or tel URI. For sip:, the text after the last sip: is cut at
     * the first @, so <sip:100@host> gives 100. For tel:, the text after the last tel: is cut at
     * the first double quote and returned without any @ handling. A string with neither scheme is
     * only cut at @.
     */
    private static String getNumberFromUri(String uri) {
        KinLog.i(TAG, "Enter getNumberFromUri() : uri : " + uri);

        String temp = uri;
        String number = temp;

        if (temp.contains("sip:")) {
            temp = temp.substring(temp.lastIndexOf("sip:") + 4);
        } else if (temp.contains("tel:")) {
            temp = temp.substring(temp.lastIndexOf("tel:") + 4);
            // drop everything from the first double quote on
            boolean isPresent = temp.contains("\"");
            if (isPresent) {
                temp = temp.substring(0, temp.indexOf("\""));
            }
            number = temp;
            return number;
        }

        if (temp != null && temp.contains("@")) {
            number = temp.substring(0, temp.indexOf("@"));
        } else {
            number = temp;
        }

        KinLog.i(TAG, "number : " + number);
        return number;
    }
	
	/**
	 * Reads the IMPU identity from configuration and returns its number part through
	 * getNumberFromUri.
	 */
	public static String getSelfNumber() {
		KinLog.i(TAG,"Enter getSelfNumber()");
		String impu = Engine.getInstance().getConfigurationService().getString("IDENTITY_IMPU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");	
		String number = getNumberFromUri(impu);
		
		return number;
	}
	
	/**
	 * Scans the sorted contact cache for the first contact whose display name equals name,
	 * ignoring case by upper-casing both. It wraps that contact in an NgnConversations with event
	 * type 15 and the contact's number, id and photo. The scan is linear and stops at the first
	 * match; null is returned when nothing matches.
	 */
	public static NgnConversations getContactForName(String name){
		
		List<NgnContact> ngnContactsList = NgnEngine.getInstance().getCacheService().getSortedContactCache();
		NgnConversations ngnConversation = null;
        boolean found  = false;
		long startTime = System.currentTimeMillis();
		KinLog.d(TAG, "start time binary search: "+startTime);
        for(NgnContact mNgnContact:ngnContactsList){

            if(mNgnContact.getDisplayNameByOrder().toUpperCase().equals(name.toUpperCase())){
                KinLog.d(TAG, " Displayname : "+ mNgnContact.getDisplayNameByOrder().toUpperCase() + " starts with : " +name.toUpperCase());
                found = true;
            }
            if(found){
                ngnConversation = new NgnConversations();
                ngnConversation.eventType = 15;
                ngnConversation.displayName = mNgnContact.getDisplayNameByOrder();
                // getNumberFromContact may return a formatted, normalized form rather than the
                // stored text.
                ngnConversation.number = getNumberFromContact(mNgnContact);
                ngnConversation.contactId = mNgnContact.getId();
                ngnConversation.contactPicture=mNgnContact.getPhoto();
                break;
            }
        }
    return ngnConversation;
	}
	
	
	/**
	 * Normalizes the dialed text with replaceExtraInput, then looks for a contact with an id above
	 * zero holding a number exactly equal to it. The break leaves only the inner loop, so scanning
	 * continues and a later contact in sorted order with the same number replaces the result; the
	 * last match wins. Returns null when nothing matches.
	 */
	public static NgnConversations getContactForNumber(String number){

		String numberDialed = replaceExtraInput(number);
		
		NgnConversations ngnConversation = null;
		
		NgnObservableList<NgnContact> mNgnContactsList = NgnEngine.getInstance().getContactService().getObservableContacts();

		// Holding the list's monitor during the scan keeps out other code that synchronizes on the
		// same list.
		synchronized (mNgnContactsList) {

			List<NgnContact> contactList = mNgnContactsList.getList();
			List<NgnContact> mSortedList = UIUtils.getListSorted(contactList);

			for (NgnContact mNgnContact : mSortedList) {
				if(mNgnContact.getId()>0){
					List<NgnPhoneNumber> phoneNumbers = mNgnContact.getPhoneNumbers(); 
					for(NgnPhoneNumber phoneNumber : phoneNumbers){
						// Stored numbers are compared as plain strings, so a stored number
						// containing spaces or dashes does not match the digits-only input.
						if(phoneNumber.getNumber().equals(numberDialed)){
							ngnConversation = new NgnConversations();
							ngnConversation.eventType = 20;
							ngnConversation.contactId = mNgnContact.getId();
							ngnConversation.number = phoneNumber.getNumber();
							KinLog.v(TAG, "searchForNumber added 2 >"+ngnConversation.number+"<");
							KinLog.v(TAG, "searchsnippet for numberDialed : "+ngnConversation.searchSnippet);
							
							ngnConversation.displayName = mNgnContact.getDisplayNameByOrder();
							break;
						}
					}
				}
			}
			
			 return ngnConversation;	
		}		
	}

	/**
	 * Strips every non-digit and puts a plus back only if the original text began with one.
	 * Example: +1 (555) 010-2030 becomes 15550102030 and then +15550102030. A space before the
	 * plus causes the plus to be dropped.
	 */
	private static String replaceExtraInput(String numberSearched){

		String input = new String(numberSearched);
		String temp = null;

		KinLog.d(TAG, "replaceExtraInput: numberSearched >" + input + "<");
		temp = input.replaceAll("\\s", ""); //removes white spaces from input
		temp = temp.replaceAll("\\D+",""); //removes any non numeric characters and symobls
		KinLog.d(TAG, "replaceExtraInput: returning temp >" + temp + "<");

		if(input.startsWith("+")){
			temp = "+".concat(temp);
			KinLog.d(TAG, "replaceExtraInput: after adding plus >" + temp + "<");
		}

		return temp;
	}
	/**
	 * With more than one number, walks the list and overwrites contactNum each time with the
	 * number formatted by PhoneNumberUtils.formatNumber and then normalized by ProviderUtil. The
	 * walk stops at the first null number, so the last non-null number before it wins. The type
	 * check only logs. With a single number, the stored text is returned as is; an empty list
	 * throws IndexOutOfBoundsException at get(0).
	 */
	private static String getNumberFromContact(NgnContact ngnContact){
		KinLog.i(TAG, " Enter getNumberFromContact");
		String contactNum = null; 
		List<NgnPhoneNumber> phoneNumbers = ngnContact.getPhoneNumbers();

		if(phoneNumbers.size()>1){
			for(NgnPhoneNumber phoneNumber : phoneNumbers){          
				if(phoneNumber.getNumber() == null){
					KinLog.i(TAG, " phoneNumber.getNumber() is null");
					break;
				}
				String number = phoneNumber.getNumber(); 

				if(phoneNumber.getPhoneType()!=NgnPhoneNumber.PhoneType.HOME&&phoneNumber.getPhoneType()!=NgnPhoneNumber.PhoneType.WORK&&phoneNumber.getPhoneType()!=NgnPhoneNumber.PhoneType.MOBILE){
					KinLog.i(TAG, "contact type is not valid");
				}
				contactNum=ProviderUtil.getNormalizedNumber(PhoneNumberUtils.formatNumber(number));
			}
		}
		else{
			contactNum = ngnContact.getPhoneNumbers().get(0).getNumber();
		}                                   

		KinLog.i(TAG, "Return getNumberFromContact:" + contactNum);
		return contactNum;

	}
	
	/**
	 * Accepts an optional single leading plus followed by one or more ASCII digits. Examples:
	 * +15550102 and 123 pass. 555-0102, ++1, a lone + and null all fail.
	 */
	public static boolean isValidNumber(String number) {
        
	    KinLog.d(TAG, "isValidNumber : number : " + number);
	    
        String regex = "[0-9]+";
        String tempNumber = number;
        if (tempNumber != null && tempNumber.startsWith("+")) {
            tempNumber = tempNumber.substring(1);
        }
        
        boolean isValidNum = true;
        if (tempNumber == null) {
            isValidNum = false;
        } else if (!tempNumber.matches(regex)) {
            isValidNum = false;
            KinLog.d(TAG, "number chars : " + tempNumber + " regex : " + regex);
        }

        KinLog.d(TAG, "isValidNum : " + isValidNum);
        
        return isValidNum;
    }
	
	/**
	 * Hands the number to the system phone app. ACTION_CALL places the call at once and needs the
	 * CALL_PHONE permission; ACTION_DIAL only opens the dialer with the number filled in.
	 */
	public static void routeOverCellularNetwork(String number, boolean retryOverCellular) {
		KinLog.d(TAG, "Enter routeOverCellularNetwork number: " + number + " retryOverCellular: " + retryOverCellular);
		Intent callIntent;
		if (retryOverCellular) {
			//no need of double-confirmation
			callIntent = new Intent(Intent.ACTION_CALL);
		} else {
			//let user confirm manually
			callIntent = new Intent(Intent.ACTION_DIAL);
		}

		// Uri.encode escapes characters such as #, which would otherwise start a URI fragment and
		// cut the number short.
		callIntent.setData(Uri.parse("tel:" + Uri.encode(number)));
		// Needed because the activity is started from the application context, not from an
		// activity.
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NgnApplication.getContext().startActivity(callIntent);
	}
	
	/**
	 * BitmapFactory.decodeFile returns null when the file cannot be decoded, so callers must
	 * handle null.
	 */
	public static Bitmap getBitmapFromFile(Context ctx, String picturePath) {

        KinLog.d(TAG, "getBitmapFromFile :  picturePath : " + picturePath);
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        return bitmap;

	}

    /**
     * Builds a group title from the first member in insertion order. It uses the display name of
     * the first contact mapped to that number, or the raw number when none is mapped. When
     * AppLibIntf.mAppInstance is set, the name and the count of other members go into the
     * group_name_and_more string; four members give the first name plus 3. A null set returns
     * null, and an empty set throws NoSuchElementException at next().
     */
    public static String createGroupNameFromMemberList(LinkedHashSet<NgnPhoneNumber>memberList){
        String groupName = null;
        if(memberList == null) {
            return null;
        }
        
        KinLog.i(TAG, "createGroupNameFromMemberList : memberList.size() : "+memberList.size());
        int totalCount= memberList.size();
        HashMap<NgnPhoneNumber,List<Integer>> mNumberContactMap = Engine.getInstance().getContactService().getNumberContactMap();
        NgnPhoneNumber number = memberList.iterator().next();
        
        List<Integer> contactIdList = mNumberContactMap.get(number);
        if (contactIdList == null) {
            groupName =number.getNumber();
        } else {
            int contactId = contactIdList.iterator().next();
            NgnContact contact = Engine.getInstance().getContactService().getContactById(contactId);  
            if (contact != null) {
                groupName = contact.getDisplayNameByOrder();
            }
        }
        KinLog.d(TAG, "createGroupNameFromMemberList totalCount : " + totalCount);
        if(AppLibIntf.mAppInstance != null){
            groupName = String.format(NgnApplication.getContext().getResources().getString(R.string.group_name_and_more), groupName, (totalCount-1));
        }
        KinLog.d(TAG, "createGroupNameFromMemberList groupName : " + groupName);
        return groupName;
    }

    /**
     * Returns the stage-one activation address stored in configuration, or a built-in address when
     * the stored value is null or empty.
     */
    public static String getServiceActivationURLStage1() {

        KinLog.i(TAG, "getServiceActivationURLStage1");
        String serActURLStage1 = Engine.getInstance().getConfigurationService()
                .getString("ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        "");
        if(serActURLStage1 == null || (serActURLStage1 != null && serActURLStage1.isEmpty())) {
            serActURLStage1 = "https://activation-primary.example/activation-server/2.0/activate";
            if(serActURLStage1 == null || (serActURLStage1 != null && serActURLStage1.isEmpty())) {
                serActURLStage1 = "http://activation-fallback.example/activation-server/2.0/activate";
            }
        }
        return serActURLStage1;
    }

    /**
     * Same lookup as the stage-one getter, for the stage-two address under its own configuration
     * key.
     */
    public static String getServiceActivationURLStage2() {
        KinLog.i(TAG, "getServiceActivationURLStage2");
        String serActURLStage2 = Engine.getInstance().getConfigurationService()
                .getString("ACTIVATION_URL_STAGE2.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        "");
        if(serActURLStage2 == null || (serActURLStage2 != null && serActURLStage2.isEmpty())) {
            serActURLStage2 = "https://activation-primary.example/activation-server/2.0/activate";
            if(serActURLStage2 == null || (serActURLStage2 != null && serActURLStage2.isEmpty())) {
                serActURLStage2 = "http://activation-fallback.example/activation-server/2.0/activate";
            }
        }
        return serActURLStage2;
    }

    /**
     * Returns the operator id from configuration, or a built-in code when it is null or empty.
     */
    public static String getServiceActivationOprCode() {
        KinLog.i(TAG, "getServiceActivationOprCode");
        String serActCode = Engine.getInstance().getConfigurationService()
                .getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        "");
        if(serActCode == null || (serActCode != null && serActCode.isEmpty())) {
            serActCode = "polk";
            if(serActCode == null || (serActCode != null && serActCode.isEmpty())) {
                serActCode = "Kineto";
            }
        }
        return serActCode;
    }

    /**
     * Returns the operator mode from configuration, or a built-in mode when it is null or empty.
     */
    public static String getServiceActivationOprMode() {
        KinLog.i(TAG, "getServiceActivationOprMode");
        String serActMode = Engine.getInstance().getConfigurationService()
                .getString("OPERATOR_MODE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                        "");
        if(serActMode == null || (serActMode != null && serActMode.isEmpty())) {
            serActMode = "INET";
            if(serActMode == null || (serActMode != null && serActMode.isEmpty())) {
                serActMode = "";
            }
        }
        return serActMode;
    }
}
