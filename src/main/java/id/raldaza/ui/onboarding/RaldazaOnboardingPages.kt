/*
 * Defines the fixed onboarding content as three OnboardingPage entries, in list order: crop growth
 * monitoring, photo and video capture that works offline, and BMKG weather forecasts. All text is
 * Indonesian, held as literals.
 */
package id.raldaza.ui.onboarding

object RaldazaOnboardingPages {
    /**
     * listOf returns a read-only List, so callers cannot add, remove or reorder pages at runtime.
     */
    val list = listOf(
        OnboardingPage(
            tag = "PANTAU KONDISI",
            title = "Pantau Pertumbuhan Tanaman Anda",
            description = "Catat usia tanam (HST), fase pertumbuhan, dan jadwal perawatan petak lahan Anda secara teratur dan transparan.",
            badgeText = "Monitoring Sawah & Kebun"
        ),
        OnboardingPage(
            tag = "LAPORAN CEPAT",
            title = "Dokumentasi Foto & Video Mudah",
            description = "Ambil bukti kondisi tanaman langsung dari lahan. Tetap berfungsi di area susah sinyal dan otomatis tersinkronisasi saat terhubung.",
            badgeText = "Offline-Ready Capture"
        ),
        OnboardingPage(
            tag = "CUACA BMKG",
            title = "Prakiraan Cuaca Resmi & Akurat",
            description = "Dapatkan prakiraan cuaca desa dari BMKG untuk membantu Anda merencanakan waktu pemupukan, penyemprotan, dan masa panen.",
            badgeText = "Data BMKG Terpercaya"
        )
    )
}
