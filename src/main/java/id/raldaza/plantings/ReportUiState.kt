package id.raldaza.plantings

/**
 * Today's-report state on the dashboard.
 */
data class ReportUiState(
    val message: String,
    val dayLabel: String,
    val canTakePhoto: Boolean = false,
    val canRecordVideo: Boolean = false,
    val tone: ReportTone? = ReportTone.Neutral,
    val canRetry: Boolean = false,
    val photoLocked: Boolean = false,
    val photoCount: Int = 0,
    val recoveryUuid: String? = null,
    val photoUrl: String? = null,
    val videoUrl: String? = null,
    val videoDurationSec: Int? = null,
    val videoThumbnailUrl: String? = null,
    val farmerNote: String? = null,
    val condition: String? = null,
    val conditionNote: String? = null,
    val progressPercent: Int? = null,
    val errorReason: String? = null,
)
