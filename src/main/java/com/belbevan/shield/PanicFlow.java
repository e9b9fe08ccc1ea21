/*
 * Holds the set of protected packages that the freeze, revoke and restore paths in FreezeUtil,
 * ManagedGuard and ShakeService always skip: this app, the Shizuku manager that grants the
 * privileged shell, and the sandbox engine used by VirusLabActivity.
 */
package com.belbevan.shield;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** 受保护包：永远不冻结、不收权限、不恢复。 */
final class PanicFlow {
    private PanicFlow() {}

    static final Set<String> PROTECTED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "com.belbevan.shield",          // 护盾自己
        "moe.shizuku.privileged.api",   // Shizuku 管理器（特权来源）
        "com.belbevan.sandboxengine"))); // 沙盒引擎
}
