package com.valdazo.mobile;

public final class R {
    private R() {}
    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502f8;
        public static int purple_500 = 0x7f0502f9;
        public static int purple_700 = 0x7f0502fa;
        public static int teal_200 = 0x7f050307;
        public static int teal_700 = 0x7f050308;
        public static int white = 0x7f05030d;
        private color() {}
    }

    public static final class drawable {
        public static int back_arrow = 0x7f07007a;
        public static int background_image = 0x7f07007b;
        public static int bgcode = 0x7f07007c;
        public static int button_rounded_border = 0x7f070085;
        public static int edittext_white_rounded = 0x7f07008b;
        public static int green_circle_transparent = 0x7f07008c;
        public static int ic_launcher_background = 0x7f070097;
        public static int ic_launcher_foreground = 0x7f070098;
        public static int login_image_background = 0x7f0700a2;
        public static int pin_input_background = 0x7f0700eb;
        public static int rounded_card_yellow_border = 0x7f0700ec;
        public static int rounded_grey_line = 0x7f0700ed;
        public static int rounded_input_container = 0x7f0700ee;
        public static int rounded_transparent_bggreen_card = 0x7f0700ef;
        public static int rounded_transparent_blue_card = 0x7f0700f0;
        public static int rounded_transparent_green_card = 0x7f0700f1;
        public static int rounded_transparent_lightgreen_card = 0x7f0700f2;
        public static int rounded_transparent_white_card = 0x7f0700f3;
        public static int rounded_transparent_yellow_card = 0x7f0700f4;
        public static int rounded_yellow_line = 0x7f0700f5;
        public static int yellow_circle_transparent = 0x7f0700f9;
        private drawable() {}
    }

    public static final class font {
        public static int luckiestguy = 0x7f080000;
        public static int poppins_regular = 0x7f080001;
        public static int proxima_nova_extrabold = 0x7f080002;
        private font() {}
    }

    public static final class id {
        public static int avatarImage = 0x7f090058;
        public static int backArrow = 0x7f090059;
        public static int background_image = 0x7f09005a;
        public static int balanceText = 0x7f09005b;
        public static int bottomSheet = 0x7f090063;
        public static int bottomSheet2 = 0x7f090064;
        public static int bottomSheet3 = 0x7f090065;
        public static int bottomSheet4 = 0x7f090066;
        public static int bottomSheet5 = 0x7f090067;
        public static int btn1Month = 0x7f09006c;
        public static int btn3Months = 0x7f09006d;
        public static int btn6Months = 0x7f09006e;
        public static int btnContinue = 0x7f09006f;
        public static int btnContinue1 = 0x7f090070;
        public static int btnContinue2 = 0x7f090071;
        public static int btnContinue3 = 0x7f090072;
        public static int btnContinue4 = 0x7f090073;
        public static int btnContinue5 = 0x7f090074;
        public static int btnDaily = 0x7f090075;
        public static int btnMonthly = 0x7f090076;
        public static int btnNext = 0x7f090077;
        public static int btnWeekly = 0x7f090078;
        public static int btnotherno = 0x7f090079;
        public static int buttonContinue = 0x7f09007a;
        public static int buttonSubmit = 0x7f09007c;
        public static int buttonToStep1 = 0x7f09007d;
        public static int buttonToStep2 = 0x7f09007e;
        public static int cardRetailer = 0x7f090082;
        public static int cardZazu = 0x7f090083;
        public static int cardnumber = 0x7f090084;
        public static int cashInHandInput = 0x7f090086;
        public static int city = 0x7f090093;
        public static int dateOfBirthText = 0x7f0900ac;
        public static int datePurchasedText = 0x7f0900ad;
        public static int deviceIdText = 0x7f0900ba;
        public static int dispayamount = 0x7f0900c3;
        public static int districtText = 0x7f0900c4;
        public static int downPaymentText = 0x7f0900c5;
        public static int durationLayout = 0x7f0900cf;
        public static int durationText = 0x7f0900d0;
        public static int email = 0x7f0900d9;
        public static int emergencycontact = 0x7f0900db;
        public static int enter_phone_label = 0x7f0900e0;
        public static int example_hint = 0x7f0900e2;
        public static int firstName = 0x7f0900eb;
        public static int forgot_password = 0x7f0900f5;
        public static int forgot_passwordd = 0x7f0900f6;
        public static int genderSpinner = 0x7f0900fa;
        public static int get_started_section = 0x7f0900fb;
        public static int get_started_title = 0x7f0900fc;
        public static int gradient_overlay = 0x7f090100;
        public static int idBackCard = 0x7f090111;
        public static int idBackStatus = 0x7f090112;
        public static int idFrontCard = 0x7f090113;
        public static int idFrontStatus = 0x7f090114;
        public static int installmentText = 0x7f09011e;
        public static int interestInput = 0x7f09011f;
        public static int interestLabel = 0x7f090120;
        public static int lastName = 0x7f090129;
        public static int logo_section = 0x7f090133;
        public static int logo_subtitle = 0x7f090134;
        public static int logo_title = 0x7f090135;
        public static int nextPaymentDateText = 0x7f09017c;
        public static int nextPaymentText = 0x7f09017d;
        public static int nin = 0x7f09017e;
        public static int ninNumber = 0x7f09017f;
        public static int overlayView = 0x7f09019b;
        public static int paidText = 0x7f09019e;
        public static int paymentPlanLayout = 0x7f0901a7;
        public static int paymentPlanText = 0x7f0901a8;
        public static int phoneAmountInput = 0x7f0901ab;
        public static int phoneInput = 0x7f0901ac;
        public static int phoneModelInput = 0x7f0901ad;
        public static int phoneModelText = 0x7f0901ae;
        public static int phoneNumber = 0x7f0901af;
        public static int phone_icon = 0x7f0901b0;
        public static int phone_input = 0x7f0901b1;
        public static int pin1 = 0x7f0901b3;
        public static int pin2 = 0x7f0901b4;
        public static int pin3 = 0x7f0901b5;
        public static int pin4 = 0x7f0901b6;
        public static int pin_container = 0x7f0901b7;
        public static int pin_instruction = 0x7f0901b8;
        public static int pin_section = 0x7f0901b9;
        public static int progressBar = 0x7f0901be;
        public static int rootLayout = 0x7f0901ca;
        public static int rootScroll = 0x7f0901cb;
        public static int root_layout = 0x7f0901cc;
        public static int schedule = 0x7f0901d3;
        public static int selfieCard = 0x7f0901e7;
        public static int selfieStatus = 0x7f0901e8;
        public static int soldbyInput = 0x7f0901f7;
        public static int step1Layout = 0x7f09020b;
        public static int step2Layout = 0x7f09020c;
        public static int telltext = 0x7f090222;
        public static int text2_instruction = 0x7f090225;
        public static int text_instruction = 0x7f09022e;
        public static int title = 0x7f090236;
        public static int totalAmountText = 0x7f09023c;
        public static int userName = 0x7f09024e;
        public static int vendorText = 0x7f09024f;
        private id() {}
    }

    public static final class layout {
        public static int activity_login = 0x7f0c001c;
        public static int activity_pin = 0x7f0c001d;
        public static int create_pin = 0x7f0c001e;
        public static int forgot_pin = 0x7f0c002f;
        public static int funding_device = 0x7f0c0030;
        public static int main_page = 0x7f0c0038;
        public static int payment_plan = 0x7f0c006d;
        public static int plan_summary = 0x7f0c006e;
        public static int register = 0x7f0c006f;
        public static int submit_documents = 0x7f0c0073;
        public static int verification_code = 0x7f0c0075;
        public static int verification_codeforgot = 0x7f0c0076;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        public static int login_image = 0x7f0e0002;
        public static int login_image_foreground = 0x7f0e0003;
        public static int login_image_round = 0x7f0e0004;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }

    public static final class style {
        public static int CircularShapeImage = 0x7f110122;
        public static int Theme_Zazu = 0x7f11027a;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        private xml() {}
    }
}
