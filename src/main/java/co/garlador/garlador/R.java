package co.garlador.garlador;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int garlador_paths = 2131689472;

        private xml() {
        }
    }

    public static final class style {
        public static final int Theme_Transparent = 2131558765;

        private style() {
        }
    }

    public static final class string {
        public static final int garlador_file_provider = 2131492956;
        public static final int garlador_host = 2131492957;
        public static final int garlador_identifier = 2131492958;
        public static final int garlador_base_url_host = 2131492954;
        public static final int garlador_base_url_path = 2131492955;

        private string() {
        }
    }
}
