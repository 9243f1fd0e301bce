package com.ralmevia.cotizapro;

public final class R {
    private R() {}

    public static final class color {
        public static int cp_background = 2131034159;
        public static int cp_border = 2131034160;
        public static int cp_primary = 2131034161;
        public static int cp_primary_dark = 2131034162;
        public static int cp_soft_blue = 2131034163;
        public static int cp_surface = 2131034164;
        public static int cp_text = 2131034165;
        public static int cp_text_muted = 2131034166;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge_borrador = 2131165305;
        public static int bg_badge_guardado = 2131165306;
        public static int bg_card = 2131165307;
        public static int bg_card_blue = 2131165308;
        public static int bg_field = 2131165309;
        public static int bg_home_card = 2131165310;
        public static int bg_home_chip_blue = 2131165311;
        public static int bg_home_chip_green = 2131165312;
        public static int bg_home_header = 2131165313;
        public static int bg_home_icon_circle = 2131165314;
        public static int bg_home_icon_circle_white = 2131165315;
        public static int bg_home_logo_circle = 2131165316;
        public static int bg_home_primary_card = 2131165317;
        public static int bg_home_recent = 2131165318;
        public static int bg_home_secondary_card = 2131165319;
        public static int bg_spinner_formato = 2131165320;
        public static int bg_step_circle_active = 2131165321;
        public static int bg_step_circle_inactive = 2131165322;
        public static int bg_steps_container = 2131165323;
        public static int bg_total = 2131165324;
        public static int bg_v0810_gold_circle = 2131165325;
        public static int bg_v0810_header = 2131165326;
        public static int bg_v0810_outline = 2131165327;
        public static int bg_v0810_primary = 2131165328;
        public static int bg_v0810_secondary = 2131165329;
        public static int bg_v0810_violet_circle = 2131165330;
        public static int bg_v088_card = 2131165331;
        public static int bg_v088_field = 2131165332;
        public static int bg_v088_header = 2131165333;
        public static int bg_v088_primary = 2131165334;
        public static int bg_v088_tab = 2131165335;
        public static int bg_v088_tint = 2131165336;
        public static int bg_v089_card = 2131165337;
        public static int bg_v089_cta = 2131165338;
        public static int bg_v089_hero = 2131165339;
        public static int bg_v089_input = 2131165340;
        public static int bg_v089_soft = 2131165341;
        public static int ic_cotizapro_brand = 2131165364;
        public static int ic_cotizapro_moderno = 2131165365;
        public static int ic_cp_calendar = 2131165366;
        public static int ic_cp_chevron = 2131165367;
        public static int ic_cp_chevron_white = 2131165368;
        public static int ic_cp_clock = 2131165369;
        public static int ic_cp_document = 2131165370;
        public static int ic_cp_more = 2131165371;
        public static int ic_cp_shop = 2131165372;
        public static int ic_cp_whatsapp = 2131165373;
        public static int ic_launcher_background = 2131165375;
        public static int ic_launcher_foreground = 2131165376;
        public static int ic_v0810_folder = 2131165385;
        public static int ic_v0810_header_wave = 2131165386;
        public static int ic_v0810_proforma = 2131165387;
        public static int ic_v0810_quote = 2131165388;
        public static int ic_v0810_shop = 2131165389;
        public static int ic_v089_calendar = 2131165390;
        public static int ic_v089_cart = 2131165391;
        public static int ic_v089_file = 2131165392;
        public static int ic_v089_list = 2131165393;
        public static int ic_v089_money = 2131165394;
        public static int ic_v089_person = 2131165395;
        public static int ic_v089_phone = 2131165396;
        public static int ic_v089_pin = 2131165397;
        public static int ic_v089_save = 2131165398;
        public static int ic_v089_share = 2131165399;
        public static int ic_v089_tag = 2131165400;

        private drawable() {}
    }

    public static final class id {
        public static int btnActivarLicencia = 2131230821;
        public static int btnAgregarItem = 2131230822;
        public static int btnCerrarPreviewPdf = 2131230823;
        public static int btnCompartirPdf = 2131230824;
        public static int btnContinuarCotizacion = 2131230825;
        public static int btnConvertirProforma = 2131230826;
        public static int btnCopiarCodigoLicencia = 2131230827;
        public static int btnCotizaciones = 2131230828;
        public static int btnCrearRespaldo = 2131230829;
        public static int btnGuardarDocumento = 2131230830;
        public static int btnGuardarNegocio = 2131230831;
        public static int btnGuardarPdf = 2131230832;
        public static int btnPaso1 = 2131230833;
        public static int btnPaso2 = 2131230834;
        public static int btnPaso3 = 2131230835;
        public static int btnProformas = 2131230836;
        public static int btnRestaurarRespaldo = 2131230837;
        public static int btnSeleccionarLogo = 2131230838;
        public static int btnSiguienteProductos = 2131230839;
        public static int btnSiguienteResumen = 2131230840;
        public static int btnTodos = 2131230841;
        public static int btnToggleClienteOpcional = 2131230842;
        public static int btnToggleCondiciones = 2131230843;
        public static int btnVerTodos = 2131230844;
        public static int btnVistaPreviaPdf = 2131230845;
        public static int cardDocumentos = 2131230850;
        public static int cardMiNegocio = 2131230851;
        public static int cardNegocioInicio = 2131230852;
        public static int cardNuevaCotizacion = 2131230853;
        public static int cardNuevaProforma = 2131230854;
        public static int etCantidad = 2131230933;
        public static int etCiudad = 2131230934;
        public static int etClienteDireccion = 2131230935;
        public static int etClienteIdentificacion = 2131230936;
        public static int etClienteNombre = 2131230937;
        public static int etClienteTelefono = 2131230938;
        public static int etColorDocumentoPersonalizado = 2131230939;
        public static int etCorreo = 2131230940;
        public static int etDescripcion = 2131230941;
        public static int etDescuento = 2131230942;
        public static int etDireccion = 2131230943;
        public static int etFormaPagoPersonalizada = 2131230944;
        public static int etIdentificacion = 2131230945;
        public static int etMonedaPersonalizada = 2131230946;
        public static int etNombreNegocio = 2131230947;
        public static int etObservaciones = 2131230948;
        public static int etPais = 2131230949;
        public static int etPrecioUnitario = 2131230950;
        public static int etRazonSocial = 2131230951;
        public static int etTelefono = 2131230952;
        public static int etTiempoEntregaPersonalizada = 2131230953;
        public static int etTipoIdClientePersonalizado = 2131230954;
        public static int etTipoIdNegocioPersonalizado = 2131230955;
        public static int etUnidadPersonalizada = 2131230956;
        public static int etVigencia = 2131230957;
        public static int etWhatsApp = 2131230958;
        public static int filaDescuentoVista = 2131230963;
        public static int homeScrollRoot = 2131230993;
        public static int imgLogoInicio = 2131231003;
        public static int imgLogoNegocio = 2131231004;
        public static int imgLogoVista = 2131231005;
        public static int imgWhatsappInicio = 2131231006;
        public static int layoutClienteOpcional = 2131231019;
        public static int layoutCondicionesOpcionales = 2131231020;
        public static int layoutDocumentos = 2131231021;
        public static int layoutItems = 2131231022;
        public static int layoutItemsVista = 2131231023;
        public static int layoutPaginasPdf = 2131231024;
        public static int layoutRecientes = 2131231025;
        public static int panelCliente = 2131231133;
        public static int panelProductos = 2131231134;
        public static int panelResumen = 2131231135;
        public static int scrollFormulario = 2131231169;
        public static int seccionCliente = 2131231184;
        public static int seccionCondiciones = 2131231185;
        public static int spinnerColorDocumento = 2131231206;
        public static int spinnerFormaPago = 2131231207;
        public static int spinnerFormatoPagina = 2131231208;
        public static int spinnerMoneda = 2131231209;
        public static int spinnerTiempoEntrega = 2131231210;
        public static int spinnerTipoIdCliente = 2131231211;
        public static int spinnerTipoIdNegocio = 2131231212;
        public static int spinnerUnidad = 2131231213;
        public static int tvClienteVista = 2131231284;
        public static int tvCodigoLicencia = 2131231285;
        public static int tvCondicionesVista = 2131231286;
        public static int tvConvertirAyuda = 2131231287;
        public static int tvDatosNegocioVista = 2131231288;
        public static int tvDescuentoVista = 2131231289;
        public static int tvEstadoDocumento = 2131231290;
        public static int tvEstadoLicencia = 2131231291;
        public static int tvFechaDocumento = 2131231292;
        public static int tvFormatoSeleccionado = 2131231293;
        public static int tvInfoPreviewPdf = 2131231294;
        public static int tvNegocioDetalleInicio = 2131231295;
        public static int tvNegocioInicio = 2131231296;
        public static int tvNombreNegocioVista = 2131231297;
        public static int tvNumeroDocumento = 2131231298;
        public static int tvOrigenDocumento = 2131231299;
        public static int tvOrigenVista = 2131231300;
        public static int tvSinDocumentos = 2131231301;
        public static int tvSinRecientes = 2131231302;
        public static int tvSubtituloDocumento = 2131231303;
        public static int tvSubtotalGeneral = 2131231304;
        public static int tvSubtotalVista = 2131231305;
        public static int tvTipoDocumento = 2131231306;
        public static int tvTituloDocumento = 2131231307;
        public static int tvTituloItems = 2131231308;
        public static int tvTituloVista = 2131231309;
        public static int tvTotal = 2131231310;
        public static int tvTotalFinal = 2131231311;
        public static int tvTotalVista = 2131231312;
        public static int tvVistaColorDocumento = 2131231313;

        private id() {}
    }

    public static final class layout {
        public static int activity_documentos = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_mi_negocio = 2131427358;
        public static int activity_nueva_cotizacion = 2131427359;
        public static int activity_vista_previa_documento = 2131427360;
        public static int activity_vista_previa_pdf = 2131427361;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int Base_AppTheme = 2131755025;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {}
    }
}
