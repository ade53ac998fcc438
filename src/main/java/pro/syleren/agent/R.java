package pro.syleren.agent;

/**
 * R - Classe que representa os recursos da aplicação.
 * 
 * Esta classe contém referências aos recursos definidos em res/.
 * 
 * Tipos de recursos:
 * - drawable: Ícones e imagens
 * - layout: Layouts de interface
 * - string: Strings/textos localizáveis
 * - style/theme: Temas e estilos
 */
public final class R {
    private R() {}

    /**
     * drawable - Referências para recursos drawable.
     * 
     * Drawables são imagens, ícones e gradientes usados na interface.
     */
    public static final class drawable {
        /**
         * Foreground do ícone adaptativo.
         */
        public static int ic_launcher_foreground = 2131165328;

        private drawable() {}
    }
    
    /**
     * layout - Referências para layouts XML.
     * 
     * Layouts definem a estrutura de interface usando views XML.
     */
    public static final class layout {
        /**
         * Layout principal da Activity.
         * Contém os botões e textos de informação.
         */
        public static int activity_main = 2131427356;

        private layout() {}
    }
    
    /**
     * mipmap - Referências para ícones de launcher.
     * 
     * Mipmaps são usados para ícones do app que podem ter
     * versões diferentes para diferentes densidades de tela.
     */
    public static final class mipmap {
        /**
         * Ícone principal do launcher.
         */
        public static int ic_launcher = 2131558400;
        
        /**
         * Ícone circular do launcher.
         */
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }
    
    /**
     * id - Referências para IDs de views.
     * 
     * IDs são usados para encontrar e manipular views no código Java.
     */
    public static final class id {
        // Textos
        
        /**
         * ID do TextView de hint.
         */
        public static int tvHint = 2131231158;
        
        /**
         * ID do TextView de status.
         */
        public static int tvStatus = 2131231160;
        
        /**
         * ID do TextView de impressora.
         */
        public static int tvPrinter = 2131231159;
        
        // Botões
        
        /**
         * ID do botão de escolha de impressora.
         */
        public static int btnSelectPrinter = 2131230808;
        
        /**
         * ID do botão de teste.
         */
        public static int btnTest = 2131230809;

        private id() {}
    }
    
    /**
     * color - Referências para cores.
     * 
     * Cores definem a paleta de cores usada na interface.
     */
    public static final class color {
        /**
         * Cor de fundo do ícone adaptativo.
         */
        public static int ic_launcher_background = 2131034207;

        private color() {}
    }
    
    /**
     * string - Referências para strings.
     * 
     * Strings são textos usados na interface.
     */
    public static final class string {
        /**
         * Nome do aplicativo.
         */
        public static int app_name = 2131689500;

        private string() {}
    }
    
    /**
     * style/theme - Referências para temas.
     * 
     * Temas definem o estilo visual do aplicativo.
     */
    public static final class style {
        /**
         * Tema principal do aplicativo.
         */
        public static int Theme_SylerenAgent = 2131755636;

        private style() {}
    }
}
