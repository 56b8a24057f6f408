package io.soltemex.inlet

import java.sql.SQLException

/**
 * Internal-sender → soltemex-user mapping table access contract.
 *
 * Each row is a per-Inlet 1:1 assertion that a (channel-internal) sender id
 * resolves to exactly one soltemex user.
 */
interface InletSenderMappingStore {

    /**
     * Returns null when no row exists for the pair; the (inlet_id, sender_id) primary key allows
     * at most one.
     */
    fun findMapping(inletId: Long, senderId: String): InletSenderMapping?

    /**
     * INSERT new mapping or UPDATE target_user_id when (inletId, senderId)
     * already exists. Returns the persisted row.
     */
    @Throws(SQLException::class)
    fun upsert(mapping: InletSenderMapping): InletSenderMapping

    /**
     * No ORDER BY is applied, so callers must not rely on row order.
     */
    fun listForInlet(inletId: Long): List<InletSenderMapping>

    /**
     * DELETE mapping. Returns true if a row was removed.
     */
    fun delete(inletId: Long, senderId: String): Boolean
}
