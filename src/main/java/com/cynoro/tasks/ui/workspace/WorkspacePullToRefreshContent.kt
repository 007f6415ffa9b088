/*
 * Chooses what the workspace pull-to-refresh area shows from one snapshot of WorkspaceUiState. It
 * checks for loading first, then search results, then an empty workspace, and otherwise shows the
 * page tree. Opens, toggles and retries go to WorkspaceViewModel through callbacks remembered per
 * view model.
 */
package com.cynoro.tasks.ui.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.cynoro.tasks.data.PageTree

/** Content of the workspace's pull-to-refresh box: spinner, search results, empty state or page tree. */
class WorkspacePullToRefreshContent(
  private val viewModel: WorkspaceViewModel,
  private val state: State<WorkspaceUiState>,
) {
  @Composable
  fun BoxScope.Content() {
    // Reading state.value here makes any new WorkspaceUiState recompose this content, and every
    // branch works from this same snapshot.
    val current = state.value
    val results = current.results

    // Branch order matters: loading hides everything, and non-null results, even an empty list,
    // win over the empty-workspace screen.
    when {
      current.loading -> Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator()
      }

      results != null -> SearchResults(
        results = results,
        onOpen = remember(viewModel) { viewModel::openPage },
      )

      // This shows only when both pages and databases are empty, passing any error along with a
      // retry.
      current.pages.isEmpty() && current.databases.isEmpty() -> EmptyWorkspace(
        error = current.error,
        onRetry = remember(viewModel) { { viewModel.refresh() } },
      )

      else -> {
        // Favourites come from all pages, whether or not their parents are expanded.
        val favourites = current.pages.filter { it.favorite }
        val onOpenDatabase = remember(viewModel) { viewModel::openDatabase }
        // The visible rows are recomputed on each recomposition of this branch, from pages and the
        // expanded set.
        val visibleRows = PageTree.rows(current.pages, current.expanded)
        val onOpenPage = remember(viewModel) { viewModel::openPage }
        // Keying remember on viewModel keeps each callback stable until the view model instance
        // changes.
        val onToggleExpanded = remember(viewModel) { viewModel::toggleExpanded }
        PageTreeList(
          favorites = favourites,
          databases = current.databases,
          onOpenDatabase = onOpenDatabase,
          rows = visibleRows,
          onOpen = onOpenPage,
          onToggle = onToggleExpanded,
        )
      }
    }
  }
}
