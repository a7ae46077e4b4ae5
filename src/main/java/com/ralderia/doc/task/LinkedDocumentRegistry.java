package com.ralderia.doc.task;

import com.ralderia.link.model.LinkedDocument;
import com.ralderia.link.model.LinkedFile;

import java.util.ArrayList;

/**
 * The documents and files the engine opened because an open document links to them. Closing a
 * document closes these too (CloseDocumentTask).
 */
class LinkedDocumentRegistry
{
	static ArrayList<LinkedDocument> documents = new ArrayList<LinkedDocument>();
	static ArrayList<LinkedFile> files = new ArrayList<LinkedFile>();
}
