/*
 * Sets the app's storage folders and, outside the :CloudService and :remote processes, copies the
 * offline speech grammar asset and starts the voice SDK. onCreate reads Constant.CLOUD_WINDOW_DIR,
 * which initPaths sets.
 */
package com.wellevan.wellevan;

import android.util.Log;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.AppSettings;
import com.garrevan.base.util.FileUtils;
import com.ixritec.voice.VoiceSDK;
import com.ixritec.voice.util.AssetUtils;

import java.io.File;

public class WelleVanApplication extends com.garrevan.base.CloudWindowApp {
    @Override
    protected void initPaths() {
        // Folders nest as diskDir/garrevan/cloudWindow/log. The voice grammar file is copied into
        // cloudWindow.
        rootPath = FileUtils.getDiskDir(this, "").getAbsolutePath();
        Constant.GARREVAN_DIR = rootPath + File.separator + "garrevan";
        Constant.CLOUD_WINDOW_DIR = Constant.GARREVAN_DIR + File.separator + "cloudWindow";
        Constant.LOG_DIR = Constant.CLOUD_WINDOW_DIR + File.separator + "log";
        AppSettings.cloudWindowDir = Constant.CLOUD_WINDOW_DIR;
        AppSettings.consoleLogEnabled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 判断是不是云服务进程
        String processName = getProcessNameByPid(this, android.os.Process.myPid());
        // Only processes whose name contains neither :CloudService nor :remote copy the grammar
        // and initialise voice.
        if (!processName.contains(":CloudService") && !processName.contains(":remote")) {
            // 加载离线语音文件
            try {
                AssetUtils.copyAssetFile(getAssets(), "baidu_speech_grammar.bsg", Constant.CLOUD_WINDOW_DIR + File.separator + "baidu_speech_grammar.bsg", true);
                Log.d("WelleVanApplication", "init copy offline bsg file success");
            } catch (Exception e) {
                // A failed copy is only logged; VoiceSDK.init below still runs with the same
                // grammar path.
                Log.d("WelleVanApplication", "init error:" + e.getMessage());
            }

            // 语音SDK初始化
            VoiceSDK.init(this, Constant.CLOUD_WINDOW_DIR + File.separator + "baidu_speech_grammar.bsg", Constant.CLOUD_WINDOW_DIR);
        }

    }
}
