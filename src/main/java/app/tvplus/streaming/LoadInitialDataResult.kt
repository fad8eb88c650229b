package app.tvplus.streaming

/**
 * last is the restored channel or null; first is the first non-favorites category.
 */
internal data class LoadInitialDataResult(
    val categories: List<IptvCategory>,
    val state: IptvUiState,
    val last: IptvChannel?,
    val first: IptvCategory?
)
