package com.renlero.icebridge.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.renlero.icebridge.automation.RuleConfigTransfer

/**
 * Creates the rules JSON file in the folder picked with ACTION_OPEN_DOCUMENT_TREE. A provider that
 * cannot create it (null) becomes an IllegalStateException, like a failed write.
 */
fun createRulesExportFileInTree(context: Context, treeUri: Uri): Uri {
    val parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
    return DocumentsContract.createDocument(context.contentResolver, parent, "application/json", RuleConfigTransfer.FORMAT + ".json")
        ?: throw IllegalStateException("无法创建导出文件")
}
