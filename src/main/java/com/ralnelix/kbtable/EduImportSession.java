/*
 * Static fields that the import plugin and the import page read and write within this process.
 */
package com.ralnelix.kbtable;

/**
 * 插件与导入页之间共享的会话状态（仅本进程内）。
 * listener 在终态回调后清空，不会被下次会话误调。
 */
final class EduImportSession {
    static EduImportActivity.ResultListener listener;
    static EduImportActivity activity;
    private EduImportSession() {}
}
