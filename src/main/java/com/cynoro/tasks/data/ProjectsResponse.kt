/*
 * Wraps a list of ProjectRef values, serialized under a single projects key.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjectsResponse(val projects: List<ProjectRef>)
