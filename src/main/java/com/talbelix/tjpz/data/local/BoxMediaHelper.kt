/*
 * Keeps draft packages and their captured media in step between the local database and the files
 * on disk. A caller gets a package id from ensureDraftPackage, then adds media rows numbered by
 * seq and lists them with soft-deleted rows hidden. A soft delete moves the file into a
 * media_trash folder and flags the row pendingDelete. restoreFromTrash can move that file back
 * until purgePendingDeleted removes both the files and the rows. commitDraftPackage moves a
 * package to QUEUED, and deletePackageWithFiles removes a package's files and rows together.
 */
package com.talbelix.tjpz.data.local

object BoxMediaHelper {
    suspend fun ensureDraftPackage(
        db: AppDatabase,
        existingId: String?,
        docType: String?,
        docNo: String?,
        boxNo: String?,
        customerCode: String?,
        trackingNo: String?,
        locationCode: String?
    ): String {
        val now = System.currentTimeMillis()
        // If existingId is given but no row matches it, control falls through to create a new
        // package, so the returned id then differs from existingId.
        if (existingId != null) {
            val p = db.packageDao().getById(existingId)
            if (p != null) {
                // 只用非空白的新值覆盖已有字段
                p.updatedAt = now
                if (!docNo.isNullOrBlank()) p.docNo = docNo
                if (!boxNo.isNullOrBlank()) p.boxNo = boxNo
                if (!customerCode.isNullOrBlank()) p.customerCode = customerCode
                if (!trackingNo.isNullOrBlank()) p.trackingNo = trackingNo
                if (!locationCode.isNullOrBlank()) p.locationCode = locationCode
                // On this path docType is never applied and status is left as it was; docType is
                // set only when a package is created.
                db.packageDao().upsert(p)
                return existingId
            }
        }
        val id = java.util.UUID.randomUUID().toString()
        db.packageDao().upsert(
            LocalPackageEntity(
                id = id,
                trackingNo = trackingNo?.ifBlank { null },
                customerCode = customerCode?.ifBlank { null },
                customerId = null,
                locationCode = locationCode?.ifBlank { null },
                remark = null,
                status = "DRAFT",
                createdAt = now,
                updatedAt = now,
                syncedAt = null,
                docType = docType,
                docNo = docNo?.ifBlank { null },
                boxNo = boxNo?.ifBlank { null }
            )
        )
        return id
    }

    suspend fun addMedia(
        db: AppDatabase,
        pkgId: String,
        type: String,
        filePath: String,
        durationMs: Long?,
        fileSize: Long
    ): List<LocalMediaEntity> {
        // The next seq is one past the highest seq among this package's media, soft-deleted ones
        // included, or 1 when it has none; max 3 gives 4.
        val seq = (db.mediaDao().byPackage(pkgId).maxOfOrNull { it.seq } ?: 0) + 1
        db.mediaDao().upsert(
            LocalMediaEntity(
                id = java.util.UUID.randomUUID().toString(),
                packageId = pkgId,
                itemId = null,
                type = type,
                filePath = filePath,
                remark = null,
                takenAt = System.currentTimeMillis(),
                durationMs = durationMs,
                fileSize = fileSize,
                synced = false,
                syncedAt = null,
                seq = seq
            )
        )
        // The returned list leaves out pendingDelete rows, even though those rows still counted
        // when seq was chosen.
        return listMedia(db, pkgId)
    }

    suspend fun listMedia(db: AppDatabase, pkgId: String): List<LocalMediaEntity> =
        db.mediaDao().byPackage(pkgId).filter { !it.pendingDelete }

    /** 含已软删除(pendingDelete=true)的全部媒体 */
    suspend fun listMediaAll(db: AppDatabase, pkgId: String): List<LocalMediaEntity> =
        db.mediaDao().byPackage(pkgId)

    suspend fun deleteMedia(db: AppDatabase, pkgId: String, mediaId: String): List<LocalMediaEntity> {
        // Only the database row is removed here; the file at filePath and any trash copy stay on
        // disk.
        db.mediaDao().deleteById(mediaId)
        return listMedia(db, pkgId)
    }

    // ---- 软删除 + 恢复 + 延迟释放 ----

    /** 隔离目录 media_trash：素材位于 media 目录时放在其上一级目录下，否则放在素材所在目录下 */
    private fun trashDirFor(filePath: String): java.io.File {
        val mediaDir = java.io.File(filePath).parentFile
        val root = mediaDir?.parentFile
        // For example, /x/pkg/media/a.jpg gives /x/pkg/media_trash, while /x/photos/a.jpg gives
        // /x/photos/media_trash.
        return if (mediaDir?.name == "media" && root != null) java.io.File(root, "media_trash")
        else java.io.File(mediaDir ?: java.io.File(System.getProperty("java.io.tmpdir") ?: "."), "media_trash")
    }

    /** 将素材主文件移到隔离目录 media_trash，用于恢复；移动失败返回 false */
    private fun moveToTrash(m: LocalMediaEntity): Boolean {
        val src = java.io.File(m.filePath)
        if (!src.exists()) return false
        val dir = trashDirFor(m.filePath)
        dir.mkdirs()
        // The trash file is named by the media id, so restore and delete can find it from the id
        // and the original path alone.
        val dst = java.io.File(dir, m.id)
        return runCatching {
            if (dst.exists()) dst.delete()
            // If the rename fails, the file is copied and the source deleted; any exception from
            // the copy makes this return false.
            if (!src.renameTo(dst)) { src.copyTo(dst, overwrite = true); src.delete() }
            true
        }.getOrElse { false }
    }

    /** 恢复：把主文件从 trash 移回原 filePath */
    fun restoreFromTrash(m: LocalMediaEntity) {
        val trash = java.io.File(trashDirFor(m.filePath), m.id)
        // This only moves the file back and leaves the row's pendingDelete flag as it is.
        if (!trash.exists()) return
        val dst = java.io.File(m.filePath)
        runCatching {
            dst.parentFile?.mkdirs()
            if (!trash.renameTo(dst)) { trash.copyTo(dst, overwrite = true); trash.delete() }
        }
    }

    /** 删除该媒体在 trash 里的隔离文件 */
    fun deleteTrashFile(mediaId: String, originalFilePath: String) {
        runCatching { java.io.File(trashDirFor(originalFilePath), mediaId).delete() }
    }

    /** 软删除单条：移走物理文件到 trash + 标记 pendingDelete=true */
    suspend fun softDeleteMedia(db: AppDatabase, pkgId: String, mediaId: String): List<LocalMediaEntity> {
        val m = db.mediaDao().getById(mediaId) ?: return listMedia(db, pkgId)
        // The row is flagged even when the move returns false, for example when the file is
        // already missing.
        moveToTrash(m)
        m.pendingDelete = true
        db.mediaDao().upsert(m)
        return listMedia(db, pkgId)
    }

    /** 延迟释放：删除该包下 pendingDelete=true 的物理文件 + DB 行（trash + 主文件双清）。返回释放条数 */
    suspend fun purgePendingDeleted(db: AppDatabase, pkgId: String): Int {
        val pendings = db.mediaDao().byPackage(pkgId).filter { it.pendingDelete }
        for (m in pendings) {
            // Both places are cleared because the file is in trash after a successful move but
            // still at filePath if the move failed.
            deleteTrashFile(m.id, m.filePath)
            runCatching { java.io.File(m.filePath).delete() }
            db.mediaDao().deleteById(m.id)
        }
        // The count is of flagged rows found, whether or not their file deletes succeeded.
        return pendings.size
    }

    /** 草稿包转入上传队列（QUEUED）。 */
    suspend fun commitDraftPackage(db: AppDatabase, packageId: String) {
        // An unknown packageId is ignored without error.
        val p = db.packageDao().getById(packageId) ?: return
        p.status = "QUEUED"
        p.updatedAt = System.currentTimeMillis()
        db.packageDao().update(p)
    }

    suspend fun deletePackageWithFiles(db: AppDatabase, packageId: String) {
        // 删除包下所有媒体的主文件与 trash 文件，再删除包及其子记录
        val listed = db.mediaDao().byPackage(packageId)
        for (m in listed) {
            runCatching { java.io.File(m.filePath).delete() }
            deleteTrashFile(m.id, m.filePath)
        }
        // The rows are deleted only after the loop, because the loop reads each media row's
        // filePath and id.
        db.packageDao().deleteWithChildren(packageId)
    }
}
