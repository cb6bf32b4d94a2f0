package com.example.jordanaivoice;

/**
 * 资源引用类
 * 这是R类的简化版本，包含当前项目中使用的资源ID
 */
public final class R {
    
    /**
     * 字符串资源类
     */
    public static final class string {
        /**
         * 应用程序名称字符串资源ID
         */
        public static int app_name = 0x7f090001;
        
        private string() {
            // 防止实例化
        }
    }
    
    /**
     * 可绘制资源类
     */
    public static final class drawable {
        /**
         * 恐龙AI应用程序Logo图标资源ID
         */
        public static int dinoai_logo = 0x7f040000;
        
        /**
         * 启动屏背景图资源ID
         */
        public static int splash_background = 0x7f040016;
        
        /**
         * 应用图标背景资源ID
         */
        public static int ic_launcher_background = 0x7f040007;
        
        /**
         * 应用图标前景资源ID
         */
        public static int ic_launcher_foreground = 0x7f040008;
        
        private drawable() {
            // 防止实例化
        }
    }
    
    /**
     * 颜色资源类
     */
    public static final class color {
        /** 黑色 */
        public static int black = 0x7f020002;
        
        /** 白色 */
        public static int white = 0x7f02000f;
        
        /** 紫色 700 */
        public static int purple_700 = 0x7f020009;
        
        /** 紫色 500 */
        public static int purple_500 = 0x7f020008;
        
        /** 紫色 200 */
        public static int purple_200 = 0x7f020007;
        
        /** 青色 700 */
        public static int teal_700 = 0x7f02000c;
        
        /** 青色 200 */
        public static int teal_200 = 0x7f02000b;
        
        /** 启动屏背景色 */
        public static int splash_background_color = 0x7f02000a;
        
        private color() {
            // 防止实例化
        }
    }
    
    /**
     * 样式资源类
     */
    public static final class style {
        /** 应用主题样式资源ID */
        public static int Theme_DinoAIVoice = 0x7f0a000a;
        
        /** 启动页专用主题样式资源ID */
        public static int Theme_DinoAIVoice_Splash = 0x7f0a000b;
        
        private style() {
            // 防止实例化
        }
    }
    
    /**
     * 应用图标资源类
     */
    public static final class mipmap {
        /**
         * 应用程序图标资源ID
         */
        public static int ic_launcher = 0x7f080000;
        
        /**
         * 圆形应用程序图标资源ID
         */
        public static int ic_launcher_round = 0x7f080001;
        
        private mipmap() {
            // 防止实例化
        }
    }
    
    /**
     * XML配置资源类
     */
    public static final class xml {
        /** 自动备份规则配置资源ID */
        public static int backup_rules = 0x7f0c0000;
        
        /** 数据提取规则配置资源ID */
        public static int data_extraction_rules = 0x7f0c0001;
        
        private xml() {
            // 防止实例化
        }
    }
    
    /**
     * 私有构造函数
     * 防止实例化，因为这是一个工具类
     */
    private R() {
        // 防止实例化
    }
}
