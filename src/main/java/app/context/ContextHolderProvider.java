package app.context;

import android.content.Context;

public class ContextHolderProvider {
    public static final ContextHolderProvider INSTANCE = new ContextHolderProvider();

    // 4. 持有一个缓存的 helper 实例，而不是 context
    public AppContextHolder cachedHelper = null;

    /**
     * Only the first call's context is used. Every later call returns the same holder and ignores
     * its argument, so a null context fails only on the first call.
     */
    public static AppContextHolder getHelper(Context context) {
        // 使用 INSTANCE 进行同步，确保单例的唯一性
        synchronized (INSTANCE) {
            // 6. 检查 "助手" 是否存在
            if (INSTANCE.cachedHelper == null) {
                // 7. 助手不存在
                Context safeContext = context.getApplicationContext() != null
                        ? context.getApplicationContext()
                        : context; // 安全回退
                // 8. " 创建 " 助手并 " 缓存 " 它
                INSTANCE.cachedHelper = new AppContextHolder(safeContext);
            }
            // 9. " 返回 " 缓存的 助手
            return INSTANCE.cachedHelper;
        }
    }
}
