package com.example.jordanaivoice;

/**
 * 构建配置类
 * 用于存储编译时的配置信息
 */
public final class BuildConfig {
    
    /**
     * 调试模式标志
     * 在发布版本中设为false
     */
    public static final boolean DEBUG = false;
    
    /**
     * DeepSeek API密钥
     * 用于访问DeepSeek AI服务
     */
    public static final String DEEPSEEK_API_KEY = "YOUR_DEEPSEEK_API_KEY";
    
    /**
     * 应用程序包名
     * 应用的唯一标识符
     */
    public static final String APPLICATION_ID = "com.example.jordanaivoice";
    
    /**
     * 版本名称
     * 用户可见的版本号
     */
    public static final String VERSION_NAME = "1.0";
    
    /**
     * 版本代码
     * 内部版本号
     */
    public static final int VERSION_CODE = 1;
    
    /**
     * 构建类型
     * 表示当前的构建变体
     */
    public static final String BUILD_TYPE = "release";
}
