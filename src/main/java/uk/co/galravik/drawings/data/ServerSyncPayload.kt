/*
 * Bundles an optional user with lists of projects, drawing records and users into one data-class
 * value.
 */
package uk.co.galravik.drawings.data

import uk.co.galravik.drawings.model.DrawingRecord
import uk.co.galravik.drawings.model.Project
import uk.co.galravik.drawings.model.User

data class ServerSyncPayload(
    val user  : User?,
    val projects: List<Project>,
    val drawings: List<DrawingRecord>,
    val users : List<User>
)
