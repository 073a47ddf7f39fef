/*
 * Application subclass that runs the app's startup and holds state shared across the process.
 * attachBaseContext installs MultiDex, then onCreate stores the application context in a static
 * field. It then copies the manifest channel into preferences, sets up Fresco, JPush and the
 * Easemob helper, schedules an alarm, starts two services and requests channel info. Static
 * helpers let other code read the context, show a once-per-version prompt and log out through the
 * shared helper.
 */
package com.quavedor.haoxue_gaokao;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.quavedor.haoxue_gaokao.alarmservice.AlarmReceiver;
import com.quavedor.haoxue_gaokao.alarmservice.DaemonService1;
import com.quavedor.haoxue_gaokao.alarmservice.DaemonService2;
import com.quavedor.haoxue_gaokao.chat.DemoHXSDKHelper;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.util.PackageUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomDialog;

public class MicroLessonApplication extends MultiDexApplication {
    private   static Context sApplicationContext;
    /**
     * Created when the class loads, so initEasymob and logout share one instance even before
     * onCreate runs.
     */
    public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: getAppContext and startDaemonProcess read this field, and it stays
        // null until here.
        sApplicationContext=getApplicationContext();
        // init runs first, so the manifest channel is already in preferences before the SDKs,
        // services and channel request that follow.
        init();
        initJPush();
        initEasymob();
        startDaemonProcess();
        NetApi.getChannelInfo();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can load before any startup code
        // uses them.
        MultiDex.install(this);
    }
    private void initEasymob() {
        // getAppContext returns the field set at the start of onCreate, so this must run after
        // that assignment.
        hxSDKHelper.onInit(getAppContext());
    }
    private void initJPush() {
        JPushInterface.init(this);
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
        builder.statusBarDrawable = getNotificationIcon();
        // With FLAG_AUTO_CANCEL, tapping a notification removes it. DEFAULT_SOUND turns on only
        // the default sound, not the default vibration or lights.
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
        builder.notificationDefaults = Notification.DEFAULT_SOUND;
        // Becomes the builder for every push notification that does not name another builder.
        JPushInterface.setDefaultPushNotificationBuilder(builder);
    }

    private void init() {
        readConfigFromManifest();
        // Encoded pictures in Java heap buffers, resized in Java: Fresco's defaults use native
        // code of its own, which loads on Android alone.
        Fresco.initialize(getApplicationContext(), ImagePipelineConfig.newBuilder(getApplicationContext())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
    }

    private void readConfigFromManifest() {
        try {
            // Without GET_META_DATA the returned metaData bundle is null.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, metaData is null and the NullPointerException
            // below is caught. If only this key is missing, getString returns null and null is
            // saved.
            SharedPreferencesUtil.saveString(Configs.KEY_UMENG_CHANNEL, ai.metaData.getString(Configs.KEY_UMENG_CHANNEL));
        }catch (PackageManager.NameNotFoundException e){
             e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    public static Context getAppContext() {
        return sApplicationContext;
    }
    // Lollipop and above get a dedicated notification icon
    private int getNotificationIcon() {
        boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.mipmap.icon_notification_lollipop : R.mipmap.ic_launcher;
    }

    private void startDaemonProcess() {
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        // Uses the static context rather than this, and runs only after onCreate has set that
        // context.
        alarmReceiver.setAlarm(sApplicationContext);
        Intent daemon1Intent = new Intent(sApplicationContext, DaemonService1.class);
        // Each service is started on its own intent; startService on a service that is already
        // running does not start a second copy.
        startService(daemon1Intent);
        Intent daemon2Intent = new Intent(sApplicationContext, DaemonService2.class);
        startService(daemon2Intent);

    }

    public static void checkToShowPrompt(Context context) {
        String nowVersion = PackageUtil.getVersionName();
        // The "" default means a first run never matches a real version name. For example, stored
        // "" against "2.1" shows the prompt and saves "2.1".
        String lastVersion = SharedPreferencesUtil.getString(Configs.KEY_LAST_APP_VERSION, "");
        if (!lastVersion.equals(nowVersion)) {
            // Saved before the dialog is shown, so a failed show does not bring the prompt back
            // for this version.
            SharedPreferencesUtil.saveString(Configs.KEY_LAST_APP_VERSION, nowVersion);
            CustomDialog dialog = new CustomDialog(context);
            dialog.setDialogBody("在手机设置中为好学一课打开『自启动』, 不错过任何精彩内容！");
            dialog.setEnterText(context.getResources().getString(R.string.sure));
            try {
                // An exception from show is only logged, so the caller carries on without the
                // prompt.
                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void  logout(final EMCallBack emCallBack) {
        // Logout goes through the same helper that initEasymob set up, and its result is reported
        // to emCallBack.
        hxSDKHelper.logout(emCallBack);
    }

}
