/*
 * Subclasses FileProvider without changes, giving the app its own provider class.
 */
package com.lorvavo.alrara.ui.wilma.utility;

import androidx.core.content.FileProvider;

public class AttachmentFileProvider extends FileProvider {

}
