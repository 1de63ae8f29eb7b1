// Stand-in for the speech cloud SDK: global data-log settings.
package com.iflytek.aiui;

public class AIUISetting {
    private static String dataLogDir;
    private static boolean saveDataLog;

    public static void setDataLogDir(String dir) {
        dataLogDir = dir;
    }

    public static void setSaveDataLog(boolean save) {
        saveDataLog = save;
    }
}
