/*
 * Applies a material blur background to a widget view by calling hidden android.view.View methods
 * through reflection. Each Method is looked up once and then kept in a static field. applyBlurView
 * is the entry point. It takes blur values from the host view's attribute bundle, or, when the
 * bundle has none, loadRealTimeBlur reads stored values on a pool thread and applies them on the
 * main looper. applyBlur then runs the setters in a fixed order: material, forced background
 * update, group id, customized values, full-content underlay, an optional blur iteration and
 * finally the corner radius. The radius comes from secure settings, with the host bundle as a
 * fallback.
 */
package app.util2;

import app.util.Logger;
import app.util.ReflectUtils;
import app.util.WidgetUtils;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.torviria.core.utils.OooO_2;
import com.vivo.wallet.appwidget.component.BookKeepWidget;

import java.lang.reflect.Method;

public class LiveBlurUtils {
   /**
    * Main-looper handler handed to ThreadPoolUtil.execute, so onResult and every view call it
    * makes run on the UI thread.
    */
   private static final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Holds the radius from the latest applyCornerRadius call and is what getCornerRadius returns.
    * Each call overwrites it, with 0 when neither secure settings nor the host bundle supply a
    * value.
    */
   private static float cornerRadius = 52.0F;
   /**
    * Each cached Method field is resolved on first use and reused after that. A failed lookup
    * leaves the field null, so the next call tries again.
    */
   private static Method setMaterialCustomizedMethod10;
   private static Method groupIdMethod;
   private static Method setMaterialMethod;
   private static Method forceUpdateBgMethod;
   private static Method drawFullContentMethod;
   private static Method cornerRadiusMethod;
   private static Method setMaterialCustomizedMethod13;
   private static Method chooseBlurIterationMethod;

   /**
    * Returns true when the radius was applied and false if any step threw. The settings key
    * follows the view's own hiboard attachment rather than the isHiboard argument. For example, a
    * view on hiboard reads "hiboard_" + widget class name + ".widget.radius".
    */
   public static boolean applyCornerRadius(Context context, View blurView, boolean isHiboard) {
      boolean z = true;
      try {
         boolean attachedToHiboard = ReflectUtils.isAttachedToHiboard(blurView);

         String radiusKey = getRadiusKey(attachedToHiboard);
         cornerRadius = Settings.Secure.getFloat(context.getContentResolver(), radiusKey, 0.0F);
         // Settings.Secure.getFloat returns the 0 default when the key is absent, so 0 counts as
         // missing and the host view's "radius" attribute is read instead.
         if (cornerRadius == 0.0F) {
            Logger.debug("VivoLiveBlurUtils", "setMaterialCornerRadius  getSettings widget.radius error");
            Object widgetHostView = ReflectUtils.findWidgetHostView(blurView);

            Object attributeObj = ReflectUtils.invokeNoArgMethod(widgetHostView, "getViewAttribute");
            Bundle attributeBundle = (Bundle) attributeObj;
            if (attributeBundle != null) {
               float defaultRadius = attributeBundle.getFloat("radius", 0.0F);
               cornerRadius = defaultRadius;
            }
         }
         Logger.debug("VivoLiveBlurUtils", "setMaterialCornerRadius  radiusFloat = " + cornerRadius);
         if (cornerRadiusMethod == null) {
            Class<?> clazz = Class.forName("android.view.View");
            cornerRadiusMethod = clazz.getDeclaredMethod("setMaterialCornerRadius", Float.TYPE);
            cornerRadiusMethod.setAccessible(true);
         }
         cornerRadiusMethod.invoke(blurView, cornerRadius);
         Logger.debug("VivoLiveBlurUtils", "setMaterialCornerRadius success");
      } catch (Exception exception) {
         Logger.error("VivoLiveBlurUtils", "setMaterialCornerRadius exception, " + exception);
         z = false;
      }
      return z;
   }

   static void applyBlurParams(Context context, View blurView, String[] blurParams, boolean isHiboard) {
      applyBlur(context, blurView, blurParams, isHiboard);
   }

    /**
     * Failures are logged and swallowed, so a device without this hidden method still gets the
     * rest of the blur.
     */
    private static void chooseBlurIteration(View blurView, int i) {
        try {
            if (chooseBlurIterationMethod == null) {
                Class[] c = new Class[]{int.class};
                chooseBlurIterationMethod = View.class.getDeclaredMethod("chooseMaterialBlurIteration", c);
                chooseBlurIterationMethod.setAccessible(true);
            }
            chooseBlurIterationMethod.invoke(blurView, new Object[]{i});
        } catch (Exception e) {
            Logger.error("VivoLiveBlurUtils", "chooseMaterialBlurIteration error =  " + e.getMessage());
        }
    }

   /**
    * Used when the host view supplies no blur values. compute reads the stored string on a pool
    * thread, and onResult applies it through mainHandler. If compute throws, CallbackTask delivers
    * null, which takes the default branch below.
    */
   private static void loadRealTimeBlur(Context context, View blurView, boolean isDarkMode, boolean isHiboard) {
      if (blurView == null) {
         Logger.debug("VivoLiveBlurUtils", "dealEmptyBlurs  blurView == null");
         return;
      }
      ThreadPoolUtil.getInstance().execute(new ThreadPoolUtil.AsyncCallback<String>() {
          public String compute() {
              boolean widgetIsHiboard = ReflectUtils.isAttachedToHiboard(blurView);
              String widgetBlurParams = WidgetUtils.getMaterialBlurParam(isDarkMode, widgetIsHiboard);
              Logger.debug("VivoLiveBlurUtils", "dealRealTimeBlurring  widgetBlurParams = " + widgetBlurParams);
              return widgetBlurParams;
          }

          public void onResult(String widgetBlurParams) {
              Logger.debug("VivoLiveBlurUtils", "onSuccess: widgetBlurParams->" + widgetBlurParams);
              // When the stored string is null or empty, one of two built-in 17-value strings is
              // used, chosen by dark mode, so the view always gets some parameters.
              if (!TextUtils.isEmpty(widgetBlurParams)) {
                  String[] blurData = widgetBlurParams.split(",");
                  applyBlurParams(context, blurView, blurData, isHiboard);
              } else {
                  Logger.debug("VivoLiveBlurUtils", "dealRealTimeBlurring  SP date = null");
                  String defaultBlurValues = isDarkMode ? "0,2,false,3,0.5,10.0,-8355712,0.5,11,-5855578,0.26,0,0,0,0,1,3" : "0,2,false,3,0.5,15.0,-1644826,0.12,10,-2500135,0.24,0,0,0,0,1,1";
                  String[] blurData = defaultBlurValues.split(",");
                  applyBlurParams(context, blurView, blurData, isHiboard);
              }
          }
      }, mainHandler);
   }

   /**
    * Values from the host bundle are applied at once on the calling thread and then saved for
    * later use. A missing bundle or missing values hands the work to loadRealTimeBlur.
    */
   public static void applyBlurView(Context context, AppWidgetHostView widgetHostView, View blurView, boolean isDarkMode, boolean isHiboard) {
      Bundle bundle = (Bundle)ReflectUtils.invokeNoArgMethod(widgetHostView, "getViewAttribute");
      if (bundle != null) {
         boolean isBlurUseG2 = bundle.getBoolean("launcher_blur_use_g2", false);
         Logger.debug("VivoLiveBlurUtils", "dealRealBlurView  isBlurUseG2 = " + isBlurUseG2);
         if (isBlurUseG2) {
            OooO_2.Oooo0(blurView, true);
         }

         String[] blurValues = bundle.getStringArray("widgetBlurValues");
         if (blurValues != null) {
            // Joins the values with commas and no trailing separator, so {"0","2","false"} becomes
            // "0,2,false". This is the same format loadRealTimeBlur later splits.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < blurValues.length; ++i) {
               builder.append(blurValues[i]);
               if (i != blurValues.length - 1) {
                  builder.append(",");
               }
            }

            Logger.debug("VivoLiveBlurUtils", "dealRealBlurView  builder = " + builder);
            applyBlur(context, blurView, blurValues, isHiboard);
            // The save runs on the shared pool and is keyed by dark mode and the view's current
            // attachment. If the pool and its queue are both full, the rejection policy drops this
            // save and only logs it.
            ThreadPoolUtil.getInstance().executeTask(new Runnable() {
               public void run() {
                  boolean widgetIsHiboard = ReflectUtils.isAttachedToHiboard(blurView);

                  WidgetUtils.saveMaterialBlurParam(isDarkMode, widgetIsHiboard, builder.toString());
               }
            });
         } else {
            Logger.debug("VivoLiveBlurUtils", "dealRealBlurView  blurValues = null");
            loadRealTimeBlur(context, blurView, isDarkMode, isHiboard);
         }
      } else {
         Logger.debug("VivoLiveBlurUtils", "dealRealBlurView  bundle = null");
         loadRealTimeBlur(context, blurView, isDarkMode, isHiboard);
      }

   }

   public static float getCornerRadius() {
      return cornerRadius;
   }

   /**
    * Looks up the 13-parameter overload once. Its types run float, float, int, float, int, int,
    * float, int, int, float, int, float, int, which matches how applyBlur converts values 4 to 14
    * and appends two fixed trailing values. Returns null when the lookup fails, and applyBlur then
    * falls back to the 10-argument form.
    */
   public static Method getMaterialCustomizedMethod() {
      try {
         if (setMaterialCustomizedMethod13 == null) {
            Class<?> clazz = Class.forName("android.view.View");
            Class<?>[] clsArr = new Class[13];
            clsArr[0] = Float.TYPE;
            clsArr[1] = Float.TYPE;
            clsArr[2] = Integer.TYPE;
            clsArr[3] = Float.TYPE;
            clsArr[4] = Integer.TYPE;
            clsArr[5] = Integer.TYPE;
            clsArr[6] = Float.TYPE;
            clsArr[7] = Integer.TYPE;
            clsArr[8] = Integer.TYPE;
            clsArr[9] = Float.TYPE;
            clsArr[10] = Integer.TYPE;
            clsArr[11] = Float.TYPE;
            clsArr[12] = Integer.TYPE;

            setMaterialCustomizedMethod13 = clazz.getDeclaredMethod("setMaterialCustomized", clsArr);
            setMaterialCustomizedMethod13.setAccessible(true);
         }

         return setMaterialCustomizedMethod13;
      } catch (Exception exception) {
         Logger.error("VivoLiveBlurUtils", "getMaterialCustomized2 exception, " + exception.getMessage());
         return null;
      }
   }

   /**
    * Builds the secure-settings key from the widget class's fully qualified name, adding a
    * "hiboard_" prefix for views on hiboard.
    */
   public static String getRadiusKey(boolean isHiboard) {
      String className = BookKeepWidget.class.getName();
      if (isHiboard) {
         return "hiboard_" + className + ".widget.radius";
      }
      return className + ".widget.radius";
   }

   /**
    * Returns the Boolean from the hidden method, or false when the lookup, the invocation or the
    * unboxing fails.
    */
   public static boolean setMaterial(View blurView, int materialType, int backgroundId) {
      boolean result = false;
      try {
         if (setMaterialMethod == null) {
            Class<?> clazz = Class.forName("android.view.View");
            Class<?>[] clsArr = new Class[2];
            clsArr[0] = Integer.TYPE;
            clsArr[1] = Integer.TYPE;
            setMaterialMethod = clazz.getDeclaredMethod("setMaterial", clsArr);
            setMaterialMethod.setAccessible(true);
         }
         Object obj = setMaterialMethod.invoke(blurView, materialType, backgroundId);
         result = (Boolean) obj;
         Logger.debug("VivoLiveBlurUtils", "setMaterial success");
      } catch (Exception exception) {
         Logger.error("VivoLiveBlurUtils", "setMaterial exception, " + exception);
      }
      return result;
   }

   /**
    * In the 10-argument form, values 4 to 11 fill the first eight slots and the last two are fixed
    * at 1.0f and 0, so the array needs at least 12 entries. A shorter array or an unparsable value
    * is logged and nothing is set.
    */
   public static void setMaterialCustomizedFromArray(View blurView, String[] blurParams) {
      try {
         if (setMaterialCustomizedMethod10 == null) {
            Class<?> clazz = Class.forName("android.view.View");
            setMaterialCustomizedMethod10 = clazz.getDeclaredMethod("setMaterialCustomized", new Class[]{Float.TYPE, Float.TYPE, Integer.TYPE, Float.TYPE, Integer.TYPE, Integer.TYPE, Float.TYPE, Integer.TYPE, Float.TYPE, Integer.TYPE});
            setMaterialCustomizedMethod10.setAccessible(true);
         }
         setMaterialCustomizedMethod10.invoke(blurView,
                 new Object[]{Float.valueOf(blurParams[4]), Float.valueOf(blurParams[5]),
                         Integer.valueOf(Integer.parseInt(blurParams[6])), Float.valueOf(blurParams[7]),
                         Integer.valueOf(Integer.parseInt(blurParams[8])),
                         Integer.valueOf(Integer.parseInt(blurParams[9])),
                         Float.valueOf(blurParams[10]),
                         Integer.valueOf(Integer.parseInt(blurParams[11])), Float.valueOf(1.0F), Integer.valueOf(0)});
      } catch (Exception exception) {
         Logger.error("VivoLiveBlurUtils", "setMaterialCustomized1 error = " + exception.getMessage());
      }
   }

    /**
     * Returns true only when the hidden call completed; applyBlur ignores this result.
     */
    private static boolean setDrawFullContentOnHwUnderlay(View blurView, boolean drawFullContent) {
        boolean result = false;
        try {
            if (drawFullContentMethod == null) {
                Class<?> clazz = Class.forName("android.view.View");
                Class[] clsArr = new Class[]{Boolean.TYPE};
                drawFullContentMethod = clazz.getDeclaredMethod("setMaterialDrawFullContentOnHwUnderlay", clsArr);
                drawFullContentMethod.setAccessible(true);
            }
            drawFullContentMethod.invoke(blurView, new Object[]{drawFullContent});
            result = true;
            Logger.debug("VivoLiveBlurUtils", "mSetMaterialDrawFullContentOnHwUnderlay success");
        } catch (Exception exception) {
            Logger.error("VivoLiveBlurUtils", "mSetMaterialDrawFullContentOnHwUnderlay exception, " + exception);
        }
        return result;
    }

    public static void setForceUpdateBg(View blurView, boolean forceUpdate) {
        try {
            if (forceUpdateBgMethod == null) {
                Class<?> clazz = Class.forName("android.view.View");
                Class[] clsArr = new Class[]{Boolean.TYPE};
                forceUpdateBgMethod = clazz.getDeclaredMethod("setMaterialForceUpdateBg", clsArr);
                forceUpdateBgMethod.setAccessible(true);
            }
            forceUpdateBgMethod.invoke(blurView, new Object[]{forceUpdate});
            Logger.debug("VivoLiveBlurUtils", "setMaterialForceUpdateBg success");
        } catch (Exception exception) {
            Logger.error("VivoLiveBlurUtils", "setMaterialForceUpdateBg exception, " + exception);
        }
    }

   /**
    * Parameter layout: 0 is the material type, 1 the background id, 2 the force-update flag, 3 the
    * group id, 4 onward the customized values and 15 the blur iteration. A parse error at indexes
    * 0 to 3, or on the 13-argument path, throws out of the whole block and skips every later step,
    * including the corner radius. Each setter helper catches its own reflection failures, so one
    * failing call does not stop the others.
    */
   private static void applyBlur(Context context, View blurView, String[] blurParams, boolean isHiboard) {
      try {
         setMaterial(blurView, Integer.parseInt(blurParams[0]), Integer.parseInt(blurParams[1]));
         setForceUpdateBg(blurView, Boolean.valueOf(blurParams[2]));
         setGroupId(blurView, Integer.parseInt(blurParams[3]));
         Object method = getMaterialCustomizedMethod();
         // The 13-argument path reads indexes 4 to 14, so it needs at least 15 values. The
         // built-in defaults have 17 values and take this path when the overload exists.
         if (method != null && blurParams.length >= 15) {
            Logger.debug("VivoLiveBlurUtils", "setMaterialWithBlur  getMaterialCustomized2()!=null");
            setMaterialCustomizedMethod13.invoke(blurView,
                    new Object[]{Float.valueOf(blurParams[4]), Float.valueOf(blurParams[5]),
                            Integer.valueOf(Integer.parseInt(blurParams[6])), Float.valueOf(blurParams[7]),
                            Integer.valueOf(Integer.parseInt(blurParams[8])),
                            Integer.valueOf(Integer.parseInt(blurParams[9])),
                            Float.valueOf(blurParams[10]),
                            Integer.valueOf(Integer.parseInt(blurParams[11])),
                            Integer.valueOf(Integer.parseInt(blurParams[12])),
                            Float.valueOf(blurParams[13]),
                            Integer.valueOf(Integer.parseInt(blurParams[14])), Float.valueOf(1.0F),
                            Integer.valueOf(0)});
         } else {
            setMaterialCustomizedFromArray(blurView, blurParams);
         }
         Logger.debug("VivoLiveBlurUtils", "setMaterialCustomized success");
         setDrawFullContentOnHwUnderlay(blurView, true);
         // The iteration count is optional and is read only when a 16th value is present.
         if (blurParams.length >= 16) {
            chooseBlurIteration(blurView, Integer.parseInt(blurParams[15]));
         }
         // The radius is set last, and its true/false result is ignored here.
         applyCornerRadius(context, blurView, isHiboard);
      } catch (Exception exception) {
         Logger.error("VivoLiveBlurUtils", "setMaterialWithBlur error = " + exception.getMessage());
      }
   }

    /**
     * Same lookup-once pattern as the other setters; a failure is only logged.
     */
    public static void setGroupId(View blurView, int groupId) {
        try {
            if (groupIdMethod == null) {
                Class<?> clazz = Class.forName("android.view.View");
                Class[] clsArr = new Class[]{Integer.TYPE};
                groupIdMethod = clazz.getDeclaredMethod("setMaterialGroupID", clsArr);
                groupIdMethod.setAccessible(true);
            }
            groupIdMethod.invoke(blurView, new Object[]{groupId});
            Logger.debug("VivoLiveBlurUtils", "mSetMaterialGroupID success");
        } catch (Exception exception) {
            Logger.error("VivoLiveBlurUtils", "mSetMaterialGroupID exception, " + exception.getMessage());
        }
    }
}
