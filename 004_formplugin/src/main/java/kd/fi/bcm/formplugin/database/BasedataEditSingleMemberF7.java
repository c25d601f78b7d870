package kd.fi.bcm.formplugin.database;

import kd.bos.form.field.BasedataEdit;

/**
 * A base data field that picks one dimension member with the member F7; the form plug-in sets its
 * filter in AbstractBaseFormPlugin.setSingleF7Filter.
 */
public class BasedataEditSingleMemberF7 extends BasedataEdit {
}
