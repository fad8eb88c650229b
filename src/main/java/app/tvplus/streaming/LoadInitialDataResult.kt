package app.tvplus.streaming

/**
 * lastChannel is the restored channel or null; firstCategory is the first non-favorites category.
 */
internal data class LoadInitialDataResult(
    val categories: List<IptvCategory>,
    val state: IptvUiState,
    val lastChannel: IptvChannel?,
    val firstCategory: IptvCategory?
)
