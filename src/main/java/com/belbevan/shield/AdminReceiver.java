package com.belbevan.shield;

import android.app.admin.DeviceAdminReceiver;

/**
 * 设备管理员回调。
 */
public class AdminReceiver extends DeviceAdminReceiver {}
