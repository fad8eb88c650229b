/*
 * Searches one query in many series categories at once and merges the hits into allResults, which
 * the caller owns along with seenIds and lastUpdateTime. Every async task starts before the first
 * await, so the category searches overlap while the loop still reads their results in list order.
 * Partial lists go to onResultsUpdate as copies, and the final emission passes allResults itself.
 */
package app.tvplus.streaming

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Runs every category search in parallel but merges them in category order, skipping ids already
 * in seenIds, which the caller shares.
 */
private suspend fun searchSeriesAcrossCategories(
    scope: CoroutineScope,
    categoriesToSearch: List<SeriesCategory>,
    allResults: MutableList<Series>,
    lastUpdateTime: Ref.LongRef,
    onResultsUpdate: (List<Series>) -> Unit,
    viewModel: SeriesViewModel,
    query: String,
    seenIds: MutableSet<String>
): List<Series> {
    // Créer les tâches de recherche pour chaque catégorie
    val searchTasks = categoriesToSearch.map { category ->
        scope.async {
            // The empty list is passed as the third argument for every category.
            viewModel.searchSeries(query,category,emptyList())
        }
    }

    for (task in searchTasks) {
        // A cancelled caller stops here before awaiting the next task, and returns what was merged
        // so far.
        if (!currentCoroutineContext().isActive) break// Arrêt propre si annulé
        // If a task failed, await rethrows its exception and ends the whole search.
        val categoryResults= task.await()
        categoryResults.forEach { series ->
            val seriesId = series.seriesId.toString()
            // The first category to return a seriesId keeps it, and later duplicates are dropped.
            if (!seenIds.contains(seriesId)) {
                allResults.add(series)
                seenIds.add(seriesId)
            }
            // At 200 results this returns immediately, with no final onResultsUpdate, and leaves
            // later tasks unawaited.
            if (allResults.size >= SeriesViewModel.MAX_GLOBAL_RESULTS) {
                return allResults.take(SeriesViewModel.MAX_GLOBAL_RESULTS)
            }
        }
        
        // Émettre les résultats périodiquement (toutes les 200ms ou tous les 20 résultats)
        val currentTime = System.currentTimeMillis()
        // Emits at most every 200 ms, but once 20 results exist it emits after every category.
        if (allResults.isNotEmpty() && 
            (currentTime - lastUpdateTime.element >= 200 || allResults.size >= 20)) {
            // toList copies the list, so the list handed out does not grow as later categories add
            // to allResults.
            onResultsUpdate(allResults.toList())
            lastUpdateTime.element = currentTime
        }
    }
    
    // Émettre les résultats finaux
    if (allResults.isNotEmpty()) {
        // Unlike the periodic emission, this passes the live list, which is also the value
        // returned.
        onResultsUpdate(allResults)
    }
    return allResults
}
