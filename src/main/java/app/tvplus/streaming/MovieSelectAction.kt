/*
 * A no-argument click callback that passes its stored movie to onMovieSelected.
 */
package app.tvplus.streaming

internal class MovieSelectAction(
    private val onMovieSelected: (Movie) -> Unit,
    private val movie: Movie
) : () -> Unit {
    override fun invoke() {
        onMovieSelected(movie)
    }
}
