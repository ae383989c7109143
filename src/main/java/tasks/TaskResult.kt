/*
 * Marker interface with no members.
 */
package tasks

interface TaskResult
