/*
 * Pairs an owner id with a payload string as one immutable value.
 */
package id.raldaza.db

public data class Capture_config(
  public val owner_id: Long,
  public val payload: String,
)
