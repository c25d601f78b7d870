// Stand-in for the host platform's base of the start page of an import (a file is uploaded, then imported).
package kd.bos.form.plugin;

import kd.bos.form.control.events.UploadListener;

public abstract class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {
}
