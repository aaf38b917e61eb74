package com.melsadex.ftp;

/**
 * Automatic resource linkage
 */
public final class R {

	private R() {
	}

	public static final class color {

		public static int accent = 2131034137;
		public static int background = 2131034142;
		public static int button_secondary = 2131034155;
		public static int button_success = 2131034156;
		public static int card_background = 2131034159;
		public static int green = 2131034210;
		public static int primary = 2131034866;
		public static int primary_dark = 2131034867;
		public static int red = 2131034876;
		public static int text_primary = 2131034889;
		public static int text_secondary = 2131034890;
		public static int yellow = 2131034893;

		private color() {
		}
	}

	public static final class drawable {

		public static int ic_launcher_background = 2131165328;
		public static int ic_photo_placeholder = 2131165336;
		public static int ic_visibility = 2131165338;
		public static int ic_visibility_off = 2131165339;

		private drawable() {
		}
	}

	public static final class id {

		public static int btnBack = 2131230818;
		public static int btnCamera = 2131230819;
		public static int btnRefresh = 2131230820;
		public static int btnSave = 2131230821;
		public static int btnSelectAll = 2131230822;
		public static int btnSettings = 2131230823;
		public static int btnTogglePass = 2131230824;
		public static int btnUpload = 2131230825;
		public static int btnUsb = 2131230826;
		public static int cbSelect = 2131230832;
		public static int etCloudServer = 2131230909;
		public static int etFtpPassword = 2131230910;
		public static int etFtpPort = 2131230911;
		public static int etFtpUsername = 2131230912;
		public static int ivPhoto = 2131230964;
		public static int ivUploaded = 2131230965;
		public static int layoutPasvPort = 2131230970;
		public static int progressBar = 2131231093;
		public static int rvPhotos = 2131231107;
		public static int switchAutoUpload = 2131231169;
		public static int switchFtp = 2131231170;
		public static int tvCloudServer = 2131231217;
		public static int tvEmulatorAdbHint = 2131231218;
		public static int tvFilename = 2131231219;
		public static int tvFtpIp = 2131231220;
		public static int tvFtpPass = 2131231221;
		public static int tvFtpPasvPort = 2131231222;
		public static int tvFtpPort = 2131231223;
		public static int tvFtpUser = 2131231224;
		public static int tvPhotoCount = 2131231225;
		public static int tvSize = 2131231226;
		public static int webView = 2131231241;

		private id() {
		}
	}

	public static final class layout {

		public static int activity_main = 2131427356;
		public static int activity_settings = 2131427357;
		public static int activity_web = 2131427358;
		public static int item_photo = 2131427377;

		private layout() {
		}
	}

	public static final class mipmap {

		public static int ic_launcher = 2131558400;
		public static int ic_launcher_foreground = 2131558401;
		public static int ic_launcher_monochrome = 2131558402;
		public static int ic_launcher_round = 2131558403;

		private mipmap() {
		}
	}

	public static final class string {

		public static int app_name = 2131689500;
		public static int app_name_v2 = 2131689501;
		public static int cloud_upload = 2131689520;
		public static int emulator_adb_hint = 2131689521;
		public static int ftp_notification_channel = 2131689527;
		public static int ftp_server = 2131689528;
		public static int ftp_started_device = 2131689529;
		public static int ftp_started_emulator = 2131689530;
		public static int no_photos = 2131689634;
		public static int photo_list = 2131689640;
		public static int select_all = 2131689645;
		public static int settings = 2131689646;
		public static int upload_selected = 2131689650;
		public static int web_back_hint = 2131689651;
		public static int web_pick_images = 2131689652;

		private string() {
		}
	}

	public static final class style {

		public static int Theme_PhotoLiveFTP = 2131755633;
		public static int Theme_PhotoLiveFTP_NoActionBar = 2131755634;

		private style() {
		}
	}

	public static final class xml {

		public static int backup_rules = 2131886080;
		public static int data_extraction_rules = 2131886081;
		public static int network_security_config = 2131886082;

		private xml() {
		}
	}
}
