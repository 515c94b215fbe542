/*
 * Provides an Android activity that creates a new contact or edits an existing one, storing it
 * either in the device contacts provider or in the in-memory map CommonGui.localContacts. The form
 * has ten phone rows and five SIP URI rows. In each row, the layout's visibility marks the row as
 * present, an id label holds its provider row id, and a flag label records the pending operation
 * as "insert", "update" or "delete". onCreate wires the widgets, reads the intent's action and
 * fills the rows; saving from the save button, the menu or Back goes through saveContact to
 * saveNewContact or saveEditedContact. A static initializer picks the provider API by SDK level,
 * resolving ContactsContract names by reflection from level 5 up and using the legacy Contacts API
 * below that.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every phone row i is the group phoneLayout i, phoneField i, phoneTypeButton i, phoneIdLabel i,
 * phoneFlag i and removePhoneButton i. Every SIP row has the same group without a type button.
 * Code addresses the rows through these numbered fields rather than arrays, so a change to one
 * row's handling has to be repeated for each index in every method that walks the rows.
 */
public class AddEditContact extends MyBaseActivity {

    /**
     * Set to the running activity in onCreate and cleared in onDestroy, so it is non-null only
     * while an instance exists.
     */
    public static AddEditContact instance = null;
    /**
     * Read once in the static initializer from Build.VERSION.SDK_INT. Every provider method
     * branches on sdkVersion >= 5 to choose between the reflected ContactsContract names and the
     * legacy Contacts constants.
     */
    static int sdkVersion;

    public EditText contactNameField = null;
    /**
     * The text of each type button is the localized label of the number's type. getPhoneType turns
     * that text back into a numeric type string, so the label text is the only place the chosen
     * type is kept.
     */
    public Button phoneTypeButton0 = null;
    public Button phoneTypeButton1 = null;
    public Button phoneTypeButton2 = null;
    public Button phoneTypeButton3 = null;
    public Button phoneTypeButton4 = null;
    public Button phoneTypeButton5 = null;
    public Button phoneTypeButton6 = null;
    public Button phoneTypeButton7 = null;
    public Button phoneTypeButton8 = null;
    public Button phoneTypeButton9 = null;
    /**
     * Each remove button clears its row, hides it and flags it "delete". The deletion itself
     * happens only when an edited contact is saved through the provider.
     */
    public ImageButton removePhoneButton0 = null;
    public ImageButton removePhoneButton1 = null;
    public ImageButton removePhoneButton2 = null;
    public ImageButton removePhoneButton3 = null;
    public ImageButton removePhoneButton4 = null;
    public ImageButton removePhoneButton5 = null;
    public ImageButton removePhoneButton6 = null;
    public ImageButton removePhoneButton7 = null;
    public ImageButton removePhoneButton8 = null;
    public ImageButton removePhoneButton9 = null;
    public ImageButton removeSipuriButton0 = null;
    public ImageButton removeSipuriButton1 = null;
    public ImageButton removeSipuriButton2 = null;
    public ImageButton removeSipuriButton3 = null;
    public ImageButton removeSipuriButton4 = null;
    public EditText phoneField0 = null;
    public EditText phoneField1 = null;
    public EditText phoneField2 = null;
    public EditText phoneField3 = null;
    public EditText phoneField4 = null;
    public EditText phoneField5 = null;
    public EditText phoneField6 = null;
    public EditText phoneField7 = null;
    public EditText phoneField8 = null;
    public EditText phoneField9 = null;
    public EditText sipuriField0 = null;
    public EditText sipuriField1 = null;
    public EditText sipuriField2 = null;
    public EditText sipuriField3 = null;
    public EditText sipuriField4 = null;
    /**
     * Holds the provider row id written by fillPhoneLayout for a loaded number. It stays empty for
     * rows added in this session, which is why update and delete are skipped when it is blank.
     */
    public TextView phoneIdLabel0 = null;
    public TextView phoneIdLabel1 = null;
    public TextView phoneIdLabel2 = null;
    public TextView phoneIdLabel3 = null;
    public TextView phoneIdLabel4 = null;
    public TextView phoneIdLabel5 = null;
    public TextView phoneIdLabel6 = null;
    public TextView phoneIdLabel7 = null;
    public TextView phoneIdLabel8 = null;
    public TextView phoneIdLabel9 = null;
    /**
     * The flag text is the pending operation that choosePhoneDbOperation reads: "insert" from the
     * add button, "update" from the text watcher and "delete" from the remove button. An empty
     * flag means no operation is run.
     */
    public TextView phoneFlag0 = null;
    public TextView phoneFlag1 = null;
    public TextView phoneFlag2 = null;
    public TextView phoneFlag3 = null;
    public TextView phoneFlag4 = null;
    public TextView phoneFlag5 = null;
    public TextView phoneFlag6 = null;
    public TextView phoneFlag7 = null;
    public TextView phoneFlag8 = null;
    public TextView phoneFlag9 = null;
    /**
     * Holds the provider row id of a loaded SIP URI, taken from the second column of
     * CommonGui.getContactSipUris.
     */
    public TextView sipuriIdLabel0 = null;
    public TextView sipuriIdLabel1 = null;
    public TextView sipuriIdLabel2 = null;
    public TextView sipuriIdLabel3 = null;
    public TextView sipuriIdLabel4 = null;
    /**
     * The flag text is read by chooseSipuriDbOperation and follows the same rules as the phone
     * flags.
     */
    public TextView sipuriFlag0 = null;
    public TextView sipuriFlag1 = null;
    public TextView sipuriFlag2 = null;
    public TextView sipuriFlag3 = null;
    public TextView sipuriFlag4 = null;
    /**
     * A row counts as present only while its layout is VISIBLE. The add buttons fill the first
     * GONE layout, and the form-data readers skip GONE rows.
     */
    public LinearLayout phoneLayout0 = null;
    public LinearLayout phoneLayout1 = null;
    public LinearLayout phoneLayout2 = null;
    public LinearLayout phoneLayout3 = null;
    public LinearLayout phoneLayout4 = null;
    public LinearLayout phoneLayout5 = null;
    public LinearLayout phoneLayout6 = null;
    public LinearLayout phoneLayout7 = null;
    public LinearLayout phoneLayout8 = null;
    public LinearLayout phoneLayout9 = null;
    public LinearLayout sipuriLayout0 = null;
    public LinearLayout sipuriLayout1 = null;
    public LinearLayout sipuriLayout2 = null;
    public LinearLayout sipuriLayout3 = null;
    public LinearLayout sipuriLayout4 = null;
    /**
     * Taken from the intent extra "id" in edit mode. It serves as the contact id in provider
     * queries and URIs, and it is also the key replaced in CommonGui.localContacts.
     */
    public String contactId = "";
    public String contactName = "";
    /**
     * Taken from the intent extra "numbertoadd" in add mode. onCreate puts it in phone row 0 if it
     * is numeric, or in SIP row 0 otherwise.
     */
    public String numberToAdd = "";
    /**
     * The name the contact had when editing began. The new-API name update selects the
     * StructuredName row whose display name still equals this value.
     */
    public String originalName = "";
    public Button saveButton = null;
    public Button revertButton = null;

    /**
     * Phone type codes, resolved from ContactsContract.CommonDataKinds.Phone by reflection, or set
     * to fixed values on older SDKs. fillPhoneLayout, getPhoneType and the insert and update
     * methods use them to translate between stored types and labels.
     */
    private static int typeHome;
    private static int typeMobile;
    private static int typeWork;
    private static int typeOther;
    private static int typeFaxHome;
    private static int typeFaxWork;
    private static int typePager;

    /**
     * Column names and MIME types resolved by the static initializer. They stay empty strings if
     * reflection fails or the SDK is below 5.
     */
    private static String phoneItemType = "";
    private static String phoneNumberColumn = "";
    private static String phoneTypeColumn = "";
    private static Uri phoneContentUri;

    /**
     * RawContacts names used to create a raw contact and to look up a raw contact id from a
     * contact id.
     */
    private static String rawAccountType = "";
    private static String rawAccountName = "";
    private static Uri rawContactsUri;
    private static String rawContactIdColumn = "";
    private static String rawNameColumn = "";

    /**
     * Content URI of ContactsContract.Data. It stays null unless reflection succeeds, and the
     * new-API SIP delete and update and the name update build their URIs from it.
     */
    private static Uri dataUri = null;
    private static String dataRawContactIdColumn = "";
    private static String dataMimeTypeColumn = "";
    private static String nameItemType = "";
    private static String displayNameColumn = "";

    private static Uri contactMethodsUri;
    private static String dataContactIdColumn = "";
    private static String contactMethodMimeType = "";

    /**
     * IM data names. SIP URIs are stored as IM data rows with type other and protocol jabber, in
     * both new-contact and edit paths.
     */
    private static String imDataColumn = "";
    private static String imTypeColumn = "";
    private static int imTypeOther;
    private static String imItemType = "";
    private static String imProtocolColumn = "";
    private static int imProtocolJabber;

    private static int legacyImType;

    private static String contactsExtraColumn = "";
    private static Uri contactsUri;
    private static String contactsDataDirectory = "";

    /**
     * The type chooser currently shown. The chooser's item handler dismisses it through this field
     * and then sets it to null.
     */
    private AlertDialog typeDialog = null;
    public ImageButton addPhoneButton = null;
    public ImageButton addSipuriButton = null;
    /**
     * initialData is built from the loaded name and values in edit mode. currentData is built in
     * onKeyDown. The "contact saved" toast appears only when the two strings differ.
     */
    private String initialData = "";
    private String currentData = "";
    /**
     * "add" or "edit", from the intent. It selects the save path and turns the text watchers on
     * for edit mode only.
     */
    private String action = "";
    /**
     * onMenuItemSelected switches on the literals 0 and 1, which must stay equal to these ids.
     */
    final int ID_MENU_SAVE = 0;
    final int ID_MENU_CANCEL = 1;

    /**
     * Shows a phone row and fills it from one loaded entry. The number goes into the field, the
     * provider id (idLabel) goes into the label, and the stored type string is turned into a
     * localized label on the type button. getPhoneType later reverses that label, so the seven
     * pairs here must match the ones there.
     */
    private void fillPhoneLayout(LinearLayout phoneLayout, EditText phoneField, Button phoneButton, TextView phoneLabel, String phone, String type, String idLabel)
    {
        String typeOfNumber = "";
        try
        {
            phoneLayout.setVisibility(View.VISIBLE);
            phoneField.setText(phone);
            phoneLabel.setText(idLabel);
            try
            {
                // A type string that cannot be parsed becomes 0, and any value equal to none of
                // the seven type constants falls through to the "other" label.
                int typeInt = CommonGui.parseIntOrDefault(type, 0);
                if(typeInt == typeHome)
                    typeOfNumber = getResources().getString(R.string.home);
                else if(typeInt == typeMobile)
                    typeOfNumber = getResources().getString(R.string.mobile);
                else if(typeInt == typeWork)
                    typeOfNumber = getResources().getString(R.string.work);
                else if(typeInt == typeOther)
                    typeOfNumber = getResources().getString(R.string.other);
                else if(typeInt == typeFaxHome)
                    typeOfNumber = getResources().getString(R.string.fax_home);
                else if(typeInt == typeFaxWork)
                    typeOfNumber = getResources().getString(R.string.fax_work);
                else if(typeInt == typePager)
                    typeOfNumber = getResources().getString(R.string.pager);
                else
                    typeOfNumber = getResources().getString(R.string.other)  ;
            }
            catch(Throwable sourceError)
            {
                // If the inner mapping fails, the row still gets the "other" label and the number
                // and id already set stay in place.
                CommonGui.getInstance().log(3, "addeditcontact FillPhoneLayout inner", sourceError);
                typeOfNumber = getResources().getString(R.string.other);
            }
            // The outer catch below covers failures while showing the row or setting its text. In
            // that case the row may be left only partly filled.
            phoneButton.setText(typeOfNumber);
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact FillPhoneLayout", sourceError);
        }
    }

    /**
     * Runs the provider operation recorded in a phone row's flag, using the row's current field
     * text and the type given by the caller. Insert needs no id. Update and delete are skipped
     * when the id label is blank, as it is for a row added and then removed in the same session.
     */
    private void choosePhoneDbOperation(TextView operationFlagLabel, TextView idLabel, EditText phoneField, String type)
    {
        try
        {
            String actionFlag = operationFlagLabel.getText().toString();
            String idPhone = idLabel.getText().toString();
            if(actionFlag != null)
            {
                if(actionFlag.equals("insert"))
                {
                    insertPhone(phoneField, type);
                }
                else if(actionFlag.equals("update"))
                {
                    if(idPhone != null && idPhone.length() > 0)
                        updatePhone(phoneField, type, idPhone);
                }
                else if(actionFlag.equals("delete"))
                {
                    if(idPhone != null && idPhone.length() > 0)
                        deletePhone(idPhone);
                }
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact ChooseDbOperationOnEditPhone", sourceError);
        }
    }

    /**
     * Deletes one phone row by its provider id. Both branches append the parsed id to
     * Contacts.Phones.CONTENT_URI, and 0 is passed as the fallback when the id does not parse.
     */
    private void deletePhone(String idPhone)
    {
        try
        {
            // A blank id is only logged; no delete is issued.
            if(idPhone != null && idPhone.trim().length() > 0)
            {
                if(sdkVersion>= 5) //android 2.0
                {
                    Uri uri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, CommonGui.parseLongOrDefault(idPhone, 0));
                    getContentResolver().delete(uri, null, null);
                }
                else //old api
                {
                    Uri uri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, CommonGui.parseLongOrDefault(idPhone, 0));
                    getContentResolver().delete(uri, null, null);
                }
            }
            else
                CommonGui.getInstance().log(2, "ERROR, addeditcontact EditDeletePhone invalid contact ID");
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact EditDeletePhone", sourceError);
        }
    }

    /**
     * Rewrites the number and type of an existing phone row. When the trimmed field text is empty,
     * nothing is written, so a cleared field flagged "update" leaves the stored number as it was.
     */
    private void updatePhone(EditText phoneField, String type, String idPhone)
    {
        try
        {
            String phone = phoneField.getText().toString().trim();
            if(phone != null && phone.length() > 0)
            {
                if(sdkVersion>= 5) //android 2.0
                {
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put(phoneNumberColumn, phone);
                    // The type comes from getPhoneType, which returns "" when it fails; typeOther
                    // is passed as the parse fallback for that case.
                    int t = CommonGui.parseIntOrDefault(type, typeOther);
                    values.put(phoneTypeColumn, Integer.valueOf(t));
                    Uri uri = ContentUris.withAppendedId(phoneContentUri, CommonGui.parseLongOrDefault(idPhone, 0));
                    getContentResolver().update(uri, values, null, null);
                }
                else //old api
                {
                    // The legacy API writes the same two values into Contacts.Phones, addressed by
                    // the phone row id.
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put(Contacts.Phones.NUMBER, phone);
                    values.put(Contacts.Phones.TYPE, CommonGui.parseIntOrDefault(type, typeOther));
                    Uri uri = ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, CommonGui.parseLongOrDefault(idPhone, 0));
                    getContentResolver().update(uri, values, null, null);
                }
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact EditUpdatePhone", sourceError);
        }
    }

    /**
     * Adds a new phone number to the contact being edited. The new API attaches data to a raw
     * contact, not to the aggregate contactId, so the method first queries RawContacts for the
     * rawNameColumn value of the raw contact whose rawContactIdColumn equals contactId. It then
     * inserts a phone data row under that raw contact. The legacy API inserts directly under
     * People/contactId/phones.
     */
    private void insertPhone(EditText phoneField, String type)
    {
        String newContactId = "";
        Cursor rawCursor = null;
        try
        {
            String phone = phoneField.getText().toString().trim();
            if(phone != null && phone.length() > 0)
            {
                if(sdkVersion>= 5) //android 2.0
                {
                    // Only the first matching raw contact is used; a contact made of several raw
                    // contacts gets the number on whichever the provider returns first.
                    rawCursor = getContentResolver().query(rawContactsUri, new String[] {rawNameColumn}, rawContactIdColumn + " = ?", new String[] {contactId}, null);
                    if(rawCursor != null && rawCursor.moveToFirst())
                        newContactId = rawCursor.getString(rawCursor.getColumnIndex(rawNameColumn));
                    // The cursor is closed and set to null as soon as it has been read, so the
                    // finally block does not close it a second time.
                    if(rawCursor != null)
                    {
                        try
                        {
                            rawCursor.close();
                            rawCursor = null;
                        }
                        catch(Throwable ignore) {}
                    }
                    // No matching raw contact means nothing is inserted, and the method says
                    // nothing about it.
                    if(newContactId != null && newContactId.length() > 0)
                    {
                        // The URI has the form rawContactsUri/<raw id>/<contactsDataDirectory>.
                        // For example, raw id 42 addresses the data directory of raw contact 42.
                        Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(rawContactsUri, CommonGui.parseLongOrDefault(newContactId, 0)), contactsDataDirectory);
                        ContentValues values = new ContentValues();
                        values.clear();
                        // The MIME type column marks the inserted data row as a phone number;
                        // without it the provider cannot tell which kind of data the row holds.
                        values.put(dataMimeTypeColumn, phoneItemType);
                        int t = CommonGui.parseIntOrDefault(type, typeOther);
                        values.put(phoneTypeColumn, Integer.valueOf(t));
                        values.put(phoneNumberColumn, phone);
                        getContentResolver().insert(uri, values);
                    }
                }
                else //old api
                {
                    // The legacy path addresses People/<contactId>/phones, so contactId must be a
                    // legacy People id here.
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put(Contacts.Phones.NUMBER, phone);
                    values.put(Contacts.Phones.TYPE, CommonGui.parseIntOrDefault(type, typeOther));
                    Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, CommonGui.parseLongOrDefault(contactId, 0));
                    uri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);
                    getContentResolver().insert(uri, values);
                }
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact EditInsertPhone", sourceError);
        }
        finally
        {
            if(rawCursor != null)
            {
                try
                {
                    rawCursor.close();
                }
                catch(Throwable ignore) {}
            }
        }
    }

    /**
     * Adds a SIP URI to the contact being edited. It uses the same raw-contact lookup as
     * insertPhone and then stores the value as an IM data row with type other and protocol jabber.
     * The legacy API inserts an IM contact method under People/contactId. Blank input inserts
     * nothing.
     */
    private void insertSipuri(EditText sipuriField)
    {
        String newContactId = "";
        Cursor rawCursor = null;
        try
        {
            String sipuri = sipuriField.getText().toString().trim();
            if(sipuri != null && sipuri.length() > 0)
            {
                if(sdkVersion>= 5) //android 2.0
                {
                    rawCursor = getContentResolver().query(rawContactsUri, new String[] {rawNameColumn}, rawContactIdColumn + " = ?", new String[] {contactId}, null);
                    if(rawCursor != null && rawCursor.moveToFirst())
                        newContactId = rawCursor.getString(rawCursor.getColumnIndex(rawNameColumn));
                    if(rawCursor != null)
                    {
                        try
                        {
                            rawCursor.close();
                            rawCursor = null;
                        }
                        catch(Throwable ignore) {}
                    }
                    // No matching raw contact leaves the SIP URI unsaved.
                    if(newContactId != null && newContactId.length() > 0)
                    {
                        Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(rawContactsUri, CommonGui.parseLongOrDefault(newContactId,0)), contactsDataDirectory);
                        ContentValues values = new ContentValues();
                        values.clear();
                        values.put(dataMimeTypeColumn, imItemType);
                        values.put(imTypeColumn, Integer.valueOf(imTypeOther));
                        values.put(imProtocolColumn, Integer.valueOf(imProtocolJabber));
                        // The value is stored as a string in the IM data column. getContactSipUris
                        // reads it back there when the contact is next edited.
                        values.put(imDataColumn, "" + sipuri);
                        getContentResolver().insert(uri, values);
                    }
                }
                else //old api
                {
                    // The legacy IM entry is written with kind IM, type other and a null label,
                    // the same shape insertContactOldApi uses for new contacts.
                    ContentValues values = new ContentValues();
                    values.clear();
                    Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, CommonGui.parseLongOrDefault(contactId, 0));
                    uri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
                    values.put(Contacts.ContactMethods.KIND, Contacts.KIND_IM);
                    values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_OTHER);
                    values.putNull(Contacts.ContactMethods.LABEL);
                    values.put("", Contacts.ContactMethods.encodePredefinedImProtocol(Contacts.ContactMethods.PROTOCOL_JABBER));
                    values.put(Contacts.ContactMethods.DATA, "" + sipuri);
                    getContentResolver().insert(uri, values);
                }
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact EditInsertSipuri", sourceError);
        }
        finally
        {
            if(rawCursor != null)
            {
                try
                {
                    rawCursor.close();
                }
                catch(Throwable ignore) {}
            }
        }
    }

    /**
     * Deletes one SIP URI row by id. The new API deletes the Data row directly by its id. The
     * legacy API addresses it as People/<contactId>/contact_methods/<id>, so it also needs
     * contactId.
     */
    private void deleteSipuri(String idSipuri)
    {
        try
        {
            // A blank id is only logged, matching deletePhone.
            if(idSipuri != null && idSipuri.trim().length() > 0)
            {
                if(sdkVersion>= 5) //android 2.0
                {
                    Uri uri = ContentUris.withAppendedId(dataUri, CommonGui.parseLongOrDefault(idSipuri, 0));
                    getContentResolver().delete(uri, null, null);
                }
                else //old api
                {
                    long p = CommonGui.parseLongOrDefault(contactId, 0);
                    Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, p);
                    Uri deleteUri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
                    uri = ContentUris.withAppendedId(deleteUri, CommonGui.parseLongOrDefault(idSipuri, 0));
                    getContentResolver().delete(uri, null, null);
                }
            }
            else
                CommonGui.getInstance().log(2, "ERROR, addeditcontact EditDeleteSipuri invalid contact ID");
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact EditDeleteSipuri", sourceError);
        }
    }

    /**
     * Changes the stored value of an existing SIP URI. Only the data column is rewritten; the IM
     * type and protocol set on insert are not touched. Empty trimmed text writes nothing.
     */
    private void updateSipuri(EditText sipuriField, String idSipuri)
    {
        try
        {
            String sipuri = sipuriField.getText().toString().trim();
            if(sipuri != null && sipuri.length() > 0)
            {
                if(sdkVersion>= 5) //android 2.0
                {
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put(imDataColumn, "" + sipuri);
                    Uri uri = ContentUris.withAppendedId(dataUri, CommonGui.parseLongOrDefault(idSipuri, 0));
                    getContentResolver().update(uri, values, null, null);
                }
                else //old api
                {
                    ContentValues values = new ContentValues();
                    values.clear();
                    // The legacy path builds People/<contactId>/contact_methods/<id> before
                    // updating.
                    Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, CommonGui.parseLongOrDefault(contactId, 0));
                    uri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
                    uri = ContentUris.withAppendedId(uri, CommonGui.parseLongOrDefault(idSipuri, 0));
                    values.put(Contacts.ContactMethods.DATA, "" + sipuri);
                    getContentResolver().update(uri, values, null, null);
                }
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact EditUpdateSipuri", sourceError);
        }
    }

    /**
     * Runs the provider operation recorded in a SIP row's flag. For insert and update with
     * non-empty text and a non-empty name, it first records the trimmed URI against
     * nameToCompareFrom through CommonGui.saveSipuriName. That mapping is written before the
     * provider call and stays even if that call fails.
     */
    private void chooseSipuriDbOperation(TextView operationFlagLabel, TextView idLabel, EditText sipuriField, String nameToCompareFrom)
    {
        try
        {
            String actionFlag = operationFlagLabel.getText().toString();
            String idSipuri = idLabel.getText().toString();
            if(actionFlag != null)
            {
                String sipuri = sipuriField.getText().toString();
                // The emptiness test uses the untrimmed text, so a value made only of spaces still
                // passes here, while insertSipuri and updateSipuri then skip it after trimming.
                if(sipuri != null && sipuri.length() > 0 && nameToCompareFrom != null && nameToCompareFrom.length() > 0 && (actionFlag.equals("insert") || actionFlag.equals("update")))
                    CommonGui.getInstance().saveSipuriName(sipuri.trim(), nameToCompareFrom);

                if(actionFlag.equals("insert"))
                {
                    insertSipuri(sipuriField);
                }
                else if(actionFlag.equals("update"))
                {
                    // Update and delete need the row's provider id and do nothing for rows without
                    // one.
                    if(idSipuri != null && idSipuri.length() > 0)
                        updateSipuri(sipuriField, idSipuri);
                }
                else if(actionFlag.equals("delete"))
                {
                    if(idSipuri != null && idSipuri.length() > 0)
                        deleteSipuri(idSipuri);
                }
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact ChooseDbOperationOnEditSipuri", sourceError);
        }
    }

    /**
     * Collects the visible SIP rows with non-blank trimmed text, in row order 0 to 4, as pairs of
     * [value, id label]. Example: rows 0 and 2 visible with "a" and "b", row 1 hidden: the result
     * is {{"a", id0}, {"b", id2}}. It returns null, not an empty array, when no row qualifies or
     * when an exception occurs, so every caller checks for null.
     */
    private String[][] getSipuriFormData()
    {
        String[][] data = null;
        try
        {
            String sipuri = "";
            int count = 0;
            ArrayList<String> sipuriList = new ArrayList<String>();
            ArrayList<String> sipuriIdList = new ArrayList<String>();
            if(sipuriLayout0.getVisibility() == View.VISIBLE)
            {
                sipuri = sipuriField0.getText().toString().trim();
                if(sipuri != null && sipuri.length() > 0)
                {
                    sipuriList.add(sipuri);
                    sipuriIdList.add(sipuriIdLabel0.getText().toString());
                }
            }
            if(sipuriLayout1.getVisibility() == View.VISIBLE)
            {
                sipuri = sipuriField1.getText().toString().trim();
                if(sipuri != null && sipuri.length() > 0)
                {
                    sipuriList.add(sipuri);
                    sipuriIdList.add(sipuriIdLabel1.getText().toString());
                }
            }
            if(sipuriLayout2.getVisibility() == View.VISIBLE)
            {
                sipuri = sipuriField2.getText().toString().trim();
                if(sipuri != null && sipuri.length() > 0)
                {
                    sipuriList.add(sipuri);
                    sipuriIdList.add(sipuriIdLabel2.getText().toString());
                }
            }
            if(sipuriLayout3.getVisibility() == View.VISIBLE)
            {
                sipuri = sipuriField3.getText().toString().trim();
                if(sipuri != null && sipuri.length() > 0)
                {
                    sipuriList.add(sipuri);
                    sipuriIdList.add(sipuriIdLabel3.getText().toString());
                }
            }
            if(sipuriLayout4.getVisibility() == View.VISIBLE)
            {
                sipuri = sipuriField4.getText().toString().trim();
                if(sipuri != null && sipuri.length() > 0)
                {
                    sipuriList.add(sipuri);
                    sipuriIdList.add(sipuriIdLabel4.getText().toString());
                }
            }
            // The two lists grow together, so they always have the same size and index i pairs a
            // value with its id.
            count = sipuriList.size();
            if(count > 0)
            {
                data = new String[count][2];
                for(int i=0; i<count; i++)
                {
                    data[i][0] = sipuriList.get(i);
                    data[i][1] = sipuriIdList.get(i);
                }
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact GetFormSipuriData", sourceError);
        }
        return data;
    }

    /**
     * Collects the visible phone rows with non-blank trimmed numbers, in row order 0 to 9, as
     * triples of [number, type string, id label]. When includeNumericSipuris is true, numeric SIP
     * rows are appended as extra phone entries and their layouts are hidden. That side effect
     * changes what getSipuriFormData returns afterwards, so the save methods call this method
     * first. Returns null when nothing qualifies or on an exception.
     */
    private String[][] getPhoneFormData(boolean includeNumericSipuris)
    {
        String[][] data = null;
        try
        {
            String phone = "";
            String phoneType = "";
            int count = 0;
            ArrayList<String> phoneList = new ArrayList<String>();
            ArrayList<String> phoneTypeList = new ArrayList<String>();
            ArrayList<String> phoneIdList = new ArrayList<String>();
            if(phoneLayout0.getVisibility() == View.VISIBLE)
            {
                phone = phoneField0.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    // The type is read from the button label through getPhoneType, so the entry
                    // carries a numeric type string rather than the label text.
                    phoneType = getPhoneType(phoneTypeButton0);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel0.getText().toString());
                }
            }
            if(phoneLayout1.getVisibility() == View.VISIBLE)
            {
                phone = phoneField1.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    phoneType = getPhoneType(phoneTypeButton1);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel1.getText().toString());
                }
            }
            if(phoneLayout2.getVisibility() == View.VISIBLE)
            {
                phone = phoneField2.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    phoneType = getPhoneType(phoneTypeButton2);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel2.getText().toString());
                }
            }
            if(phoneLayout3.getVisibility() == View.VISIBLE)
            {
                phone = phoneField3.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    phoneType = getPhoneType(phoneTypeButton3);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel3.getText().toString());
                }
            }
            if(phoneLayout4.getVisibility() == View.VISIBLE)
            {
                phone = phoneField4.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    phoneType = getPhoneType(phoneTypeButton4);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel4.getText().toString());
                }
            }
            if(phoneLayout5.getVisibility() == View.VISIBLE)
            {
                phone = phoneField5.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    phoneType = getPhoneType(phoneTypeButton5);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel5.getText().toString());
                }
            }
            if(phoneLayout6.getVisibility() == View.VISIBLE)
            {
                phone = phoneField6.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    phoneType = getPhoneType(phoneTypeButton6);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel6.getText().toString());
                }
            }
            if(phoneLayout7.getVisibility() == View.VISIBLE)
            {
                phone = phoneField7.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    phoneType = getPhoneType(phoneTypeButton7);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel7.getText().toString());
                }
            }
            if(phoneLayout8.getVisibility() == View.VISIBLE)
            {
                phone = phoneField8.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    phoneType = getPhoneType(phoneTypeButton8);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel8.getText().toString());
                }
            }
            if(phoneLayout9.getVisibility() == View.VISIBLE)
            {
                phone = phoneField9.getText().toString().trim();
                if(phone != null && phone.length() > 0)
                {
                    phoneList.add(phone);
                    phoneType = getPhoneType(phoneTypeButton9);
                    phoneTypeList.add(phoneType);
                    phoneIdList.add(phoneIdLabel9.getText().toString());
                }
            }
            // numeric sip uris are moved over to the phone numbers
            if(includeNumericSipuris)
            {
                // Moved SIP values get the type typeOther and an empty id, so they are treated as
                // new numbers.
                phoneType = Integer.toString(typeOther);
                if(sipuriLayout0.getVisibility() == View.VISIBLE)
                {
                    phone = sipuriField0.getText().toString().trim();
                    // Whether a value counts as numeric is decided by CommonGui.isNumeric, called
                    // with an empty char array.
                    if(phone != null && phone.length() > 0 && CommonGui.getInstance().isNumeric(phone, new char[]{}))
                    {
                        phoneList.add(phone);
                        phoneTypeList.add(phoneType);
                        phoneIdList.add("");
                        // Hiding the row keeps getSipuriFormData from returning the same value
                        // again. Example: SIP row 0 holds "5551234"; after this call it appears
                        // once, as a phone entry typed other, and the SIP list no longer contains
                        // it.
                        this.sipuriLayout0.setVisibility(View.GONE);
                    }
                }
                if(sipuriLayout1.getVisibility() == View.VISIBLE)
                {
                    phone = sipuriField1.getText().toString().trim();
                    if(phone != null && phone.length() > 0 && CommonGui.getInstance().isNumeric(phone, new char[]{}))
                    {
                        phoneList.add(phone);
                        phoneTypeList.add(phoneType);
                        phoneIdList.add("");
                        this.sipuriLayout1.setVisibility(View.GONE);
                    }
                }
                if(sipuriLayout2.getVisibility() == View.VISIBLE)
                {
                    phone = sipuriField2.getText().toString().trim();
                    if(phone != null && phone.length() > 0 && CommonGui.getInstance().isNumeric(phone, new char[]{}))
                    {
                        phoneList.add(phone);
                        phoneTypeList.add(phoneType);
                        phoneIdList.add("");
                        this.sipuriLayout2.setVisibility(View.GONE);
                    }
                }
                if(sipuriLayout3.getVisibility() == View.VISIBLE)
                {
                    phone = sipuriField3.getText().toString().trim();
                    if(phone != null && phone.length() > 0 && CommonGui.getInstance().isNumeric(phone, new char[]{}))
                    {
                        phoneList.add(phone);
                        phoneTypeList.add(phoneType);
                        phoneIdList.add("");
                        this.sipuriLayout3.setVisibility(View.GONE);
                    }
                }
                if(sipuriLayout4.getVisibility() == View.VISIBLE)
                {
                    phone = sipuriField4.getText().toString().trim();
                    if(phone != null && phone.length() > 0 && CommonGui.getInstance().isNumeric(phone, new char[]{}))
                    {
                        phoneList.add(phone);
                        phoneTypeList.add(phoneType);
                        phoneIdList.add("");
                        this.sipuriLayout4.setVisibility(View.GONE);
                    }
                }
            }
            count = phoneList.size();
            if(count > 0)
            {
                // Each triple keeps the order number, type, id. insertContactOldApi and
                // insertContactNewApi read index 0 and 1, and the local-list branches read the
                // same two.
                data = new String[count][3];
                for(int i=0; i<count; i++)
                {
                    data[i][0] = phoneList.get(i);
                    data[i][1] = phoneTypeList.get(i);
                    data[i][2] = phoneIdList.get(i);
                }
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact GetFormPhoneData", sourceError);
        }
        return data;
    }

    /**
     * Attached to both phone and SIP fields. In edit mode, any text change sets the row's flag to
     * "update" unless it is already "insert", so rows added this session keep inserting. In add
     * mode the watcher changes nothing. Because EditText.setText notifies watchers, the remove
     * handlers clear the text before writing "delete"; the reverse order would let this watcher
     * overwrite "delete" with "update".
     */
    private void addSipuriFlagWatcher(final EditText editValue, final TextView flagToSet)
    {
        try
        {
            editValue.addTextChangedListener(new TextWatcher() {

                public final void afterTextChanged(Editable s)
                {
                }

                public final void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                public final void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    String flagValue = flagToSet.getText().toString();
                    // "insert" is the only flag protected here; a later text change on a removed
                    // row would replace "delete", but a removed row's field is hidden.
                    if(action.equals("edit") && (flagValue == null || !flagValue.equals("insert")))
                        flagToSet.setText("update");
                }
            });
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact SetFlagForFields", sourceError);
        }
    }

    /**
     * Shows a modal warning dialog with the given title and message. It cannot be dismissed by
     * Back or by touching outside; its single positive button cancels it. The activity stays open,
     * so the user can correct the form.
     */
    private void showAlert(String title, String message)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog;
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog = builder.create();
            alertDialog.setTitle(title);
            alertDialog.setIcon(R.drawable.icon_warning);
            alertDialog.show();
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact AlertWindow", sourceError);
        }
    }

    /**
     * Creates a contact through the legacy Contacts API. It inserts an unstarred People row with
     * the name, then adds each phone under that row's phones directory and each SIP URI as an IM
     * contact method with type other. If the People insert returns null, no phone or SIP rows are
     * written.
     */
    private void insertContactOldApi(String contactName, String[][] phones, String[][] sipuris)
    {
        try
        {
            ContentResolver contactHelper = getContentResolver();
            if (contactHelper == null)
            {
                CommonGui.getInstance().log(3, "ERROR, addeditcontact SaveNewContact cannot create ContentResolver");
                return;
            }
            ContentValues values = new ContentValues();
            values.put(Contacts.People.NAME,contactName);
            values.put(Contacts.People.STARRED, Integer.valueOf(0));
            Uri contactUri = contactHelper.insert(Contacts.People.CONTENT_URI, values);
            if(contactUri != null)
            {
                if(phones != null && phones.length > 0)
                {
                    for(int i=0; i<phones.length; i++)
                    {
                        values = new ContentValues();
                        Uri phoneUri = Uri.withAppendedPath(contactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
                        values.put(Contacts.Phones.NUMBER, phones[i][0]);
                        // The stored type is parsed from the entry's type string, with typeOther
                        // passed as the fallback.
                        values.put(Contacts.Phones.TYPE, CommonGui.parseIntOrDefault(phones[i][1], typeOther));
                        contactHelper.insert(phoneUri, values);
                        values.clear();
                    }
                }
                if(sipuris != null && sipuris.length > 0)
                {
                    for(int i=0; i<sipuris.length; i++)
                    {
                        values = new ContentValues();
                        Uri phoneUri = Uri.withAppendedPath(contactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
                        // Each SIP URI is written with kind IM and type other, the same shape
                        // insertSipuri uses when editing.
                        values.put(Contacts.ContactMethods.KIND, Contacts.KIND_IM);
                        values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_OTHER);
                        values.putNull(Contacts.ContactMethods.LABEL);
                        values.put("", Contacts.ContactMethods.encodePredefinedImProtocol(Contacts.ContactMethods.PROTOCOL_JABBER));
                        values.put(Contacts.ContactMethods.DATA, "" + sipuris[i][0]);
                        contactHelper.insert(phoneUri, values);
                        values.clear();
                    }
                }
            }
        }
        catch (Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact InsertContactOldApi", sourceError);
        }
    }

    /**
     * Creates a contact through ContactsContract. It inserts a raw contact with null account type
     * and name, then inserts a StructuredName data row linked by raw contact id, then adds each
     * phone and each SIP URI (as IM type other, protocol jabber) under that raw contact's data
     * directory. If the raw contact insert returns null, ContentUris.parseId throws and the outer
     * catch logs it before any data row is written.
     */
    private void insertContactNewApi(String contactName, String[][] phones, String[][] sipuris)
    {
        try
        {
            ContentResolver contactHelper = getContentResolver();
            if (contactHelper == null)
            {
                CommonGui.getInstance().log(3, "ERROR, addeditcontact SaveNewContact cannot create ContentResolver");
                return;
            }
            ContentValues values = new ContentValues();
            values.put(rawAccountType, (String)null);
            values.put(rawAccountName, (String)null);
            Uri rawContactUri = contactHelper.insert(rawContactsUri, values);
            // The id parsed from the returned URI links the name row; the phone and IM rows are
            // linked through the URI instead.
            long rawContactId = ContentUris.parseId(rawContactUri);
            values.clear();
            values.put(dataRawContactIdColumn, rawContactId);
            values.put(dataMimeTypeColumn, nameItemType);
            values.put(displayNameColumn, contactName);
            contactHelper.insert(dataUri, values);
            // The phone and IM inserts go to rawContactUri/<contactsDataDirectory>, so they need
            // no explicit raw contact id column.
            Uri genericDataUri  = Uri.withAppendedPath(rawContactUri, contactsDataDirectory);
            if(phones != null && phones.length > 0)
            {
                for(int i=0; i<phones.length; i++)
                {
                    // The same ContentValues object is cleared on each pass, so no column from the
                    // name row or an earlier number carries over.
                    values.clear();
                    values.put(dataMimeTypeColumn, phoneItemType);
                    values.put(phoneNumberColumn, phones[i][0]);
                    int t = CommonGui.parseIntOrDefault(phones[i][1], typeOther);
                    values.put(phoneTypeColumn, Integer.valueOf(t));
                    getContentResolver().insert(genericDataUri, values);
                }
            }
            if(sipuris != null && sipuris.length > 0)
            {
                for(int i=0; i<sipuris.length; i++)
                {
                    values.clear();
                    values.put(dataMimeTypeColumn, imItemType);
                    values.put(imTypeColumn, Integer.valueOf(imTypeOther));
                    values.put(imProtocolColumn, Integer.valueOf(imProtocolJabber));
                    values.put(imDataColumn, "" + sipuris[i][0]);
                    getContentResolver().insert(genericDataUri, values);
                }
            }
        }
        catch (Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact InsertContactNewApi", sourceError);
        }
    }

    /**
     * Saves the form as a new contact. It gathers phones, with numeric SIP URIs moved into them,
     * and the remaining SIP URIs; refuses to save a completely empty form; picks a name; and then
     * stores the contact either in CommonGui.localContacts or in the provider. The activity
     * finishes after a successful save, and stays open with an alert when the form is empty.
     */
    private void saveNewContact()
    {
        int i = 0;
        try
        {
            String contactName = this.contactNameField.getText().toString();
            if(contactName == null)
                contactName = "";
            contactName = contactName.trim();
            // Must run before getSipuriFormData, because it hides the numeric SIP rows that it
            // moves into the phone list.
            String[][] phones = this.getPhoneFormData(true);
            String[][] sipuris = this.getSipuriFormData();
            // A name, a phone or a SIP URI is enough to save; only when all three are empty does
            // the alert appear.
            if((contactName == null || contactName.length() <=0) && (phones == null || phones.length <= 0) && (sipuris == null || sipuris.length <= 0))
            {
                this.showAlert(this.getResources().getString(R.string.name), this.getResources().getString(R.string.contact_name));
                return;
            }
            if(contactName != null && contactName.length() > 0)
            {
                // URI-to-name mappings are recorded only for a typed name; a name taken from a
                // number below is not recorded.
                if(sipuris != null)
                {
                    for(i=0; i<sipuris.length; ++i)
                    {
                        CommonGui.getInstance().saveSipuriName(sipuris[i][0], contactName);
                    }
                }
            }
            else if(phones != null && phones.length > 0)
            {
                // With no typed name, the first value becomes the name. Example: no name and
                // phones {{"555123", ...}} give the contact the name "555123". The same holds for
                // the first SIP URI when there are no phones.
                contactName = phones[0][0];
            }
            else if(sipuris != null && sipuris.length > 0)
            {
                contactName = sipuris[0][0];
            }
            // The local-list branch saves and returns before the provider code, so the provider is
            // never touched when CommonGui.useLocalContactList() is true.
            if(CommonGui.getInstance().useLocalContactList())
            {
                ArrayList<String> phoneList = new ArrayList<String>();
                ArrayList<String> typeList = new ArrayList<String>();
                if(phones != null && phones.length > 0)
                {
                    for(i=0; i<phones.length; ++i)
                    {
                        if(phones[i][0] != null && phones[i][0].length() > 0)
                        {
                            phoneList.add(phones[i][0]);
                            // An empty type is replaced by the fixed string "2". SIP entries below
                            // get an empty type, which keeps the two comma lists the same length.
                            if(phones[i][1] != null && phones[i][1].length() > 0)
                                typeList.add(phones[i][1]);
                            else
                                typeList.add("2");
                        }
                    }
                }
                if(sipuris != null && sipuris.length > 0)
                {
                    for(i=0; i<sipuris.length; i++)
                    {
                        if(sipuris[i][0] != null && sipuris[i][0].length() > 0)
                        {
                            phoneList.add(sipuris[i][0]);
                            typeList.add("");
                        }
                    }
                }
                // If the map is empty, the saved list is loaded first so that the id computed next
                // accounts for stored entries.
                if (CommonGui.localContacts.isEmpty()) CommonGui.loadContactsList("");   // the saved list, after a start
                // The new key is one more than the largest numeric key. Example: keys "3", "10"
                // and "x" ("x" parses to the fallback -1) give maxId 10 and a new key "11"; an
                // empty map gives "1".
                long maxId = 0L;
                for (Map.Entry<String, List<String>> o2 : CommonGui.localContacts.entrySet())
                {
                    long k2 = CommonGui.parseLongOrDefault(o2.getKey(), -1L);
                    if(maxId < k2)
                        maxId = k2;
                }
                ++maxId;
                String tmp = "";
                String phonetmp = "";
                int contactcnt = phoneList.size();
                // Numbers and types are joined into two parallel comma-separated strings. Example:
                // phone "123" with type "1" and SIP "a@b" with type "" give "123,a@b" and "1,".
                // The comma is tested on the number string, so an empty type still gets its
                // separator.
                for (i = 0; i < contactcnt; ++i)
                {
                    if((phoneList.get(i) != null) && (typeList.get(i) != null))
                    {
                        if(phonetmp.length() > 0)
                        {
                            phonetmp += ",";
                            tmp += ",";
                        }
                        phonetmp += phoneList.get(i);
                        tmp += typeList.get(i);
                    }
                }
                // The entry is a list of twelve strings: name, numbers, types, then fixed values
                // for positions 3 to 11. Code that reads localContacts entries relies on this
                // order.
                final List<String> updatedcontact = new ArrayList<String>();
                updatedcontact.add(0, contactName);
                updatedcontact.add(1, phonetmp);
                updatedcontact.add(2, tmp);
                updatedcontact.add(3, "0");
                updatedcontact.add(4, "0");
                updatedcontact.add(5, "0");
                updatedcontact.add(6, "0");
                updatedcontact.add(7, "");
                updatedcontact.add(8, "");
                updatedcontact.add(9, "");
                updatedcontact.add(10, "");
                updatedcontact.add(11, "0");
                CommonGui.localContacts.put(Long.toString(maxId), updatedcontact);
                // Marks the local contact list as changed for PhoneService; nothing is written to
                // storage here.
                PhoneService.localContactsChanged = true;
                this.finish();
                return;
            }
            if(sdkVersion>= 5)
            {
                this.insertContactNewApi(contactName, phones, sipuris);
            }
            else
            {
                this.insertContactOldApi(contactName, phones, sipuris);
            }
            // currentData is only computed in onKeyDown, so this comparison reflects the form only
            // when the save came from Back. In add mode both strings start as "", so a save from
            // the button or menu shows no toast.
            if(!initialData.equals(currentData))
            {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.contact_saved), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
            this.finish();
        }
        catch (Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact SaveNewContact", sourceError);
        }
    }

    /**
     * Saves changes to the contact in contactId. With the local list, it rebuilds the whole entry
     * from the form and replaces the old one. With the provider, it renames the contact and then
     * runs the flagged operation of every phone and SIP row, one by one. The provider path
     * requires a non-empty name and shows an alert otherwise; the local path accepts a form with
     * only numbers.
     */
    private void saveEditedContact()
    {
        int i = 0;
        try
        {
            String contactname = this.contactNameField.getText().toString();
            if(contactname == null)
            {
                contactname = "";
            }
            contactname = contactname.trim();
            final boolean b = CommonGui.getInstance().useLocalContactList();
            if(b)
            {
                // As in saveNewContact, this call comes first because it moves numeric SIP URIs
                // and hides their rows.
                final String[][] phoneFormData = this.getPhoneFormData(true);
                final String[][] sipuriFormData = this.getSipuriFormData();
                if((contactname == null || contactname.length() <= 0) && (phoneFormData == null || phoneFormData.length <= 0) && (sipuriFormData == null || sipuriFormData.length <= 0))
                {
                    this.showAlert(this.getResources().getString(R.string.name), this.getResources().getString(R.string.contact_name));
                    return;
                }
                // The new name is published to ContactDetails.contactName before the entry is
                // stored.
                ContactDetails.contactName = contactname;
                final ArrayList<String> phonelist = new ArrayList<String>();
                final ArrayList<String> list = new ArrayList<String>();
                if(phoneFormData != null && phoneFormData.length > 0)
                {
                    for(i = 0; i < phoneFormData.length; i++)
                    {
                        if(phoneFormData[i][0] != null && phoneFormData[i][0].length() > 0)
                        {
                            phonelist.add(phoneFormData[i][0]);
                            if(phoneFormData[i][1] != null && phoneFormData[i][1].length() > 0)
                            {
                                list.add(phoneFormData[i][1]);
                            }
                            else
                            {
                                // Here an empty type becomes "phone", while saveNewContact uses
                                // "2" for the same case.
                                list.add("phone");
                            }
                        }
                    }
                }
                if(sipuriFormData != null && sipuriFormData.length > 0)
                {
                    for(i = 0; i < sipuriFormData.length; i++)
                    {
                        if(sipuriFormData[i][0] != null && sipuriFormData[i][0].length() > 0)
                        {
                            phonelist.add(sipuriFormData[i][0]);
                            list.add("");
                        }
                    }
                }
                String phonestr = "";
                String string = "";
                final int size = phonelist.size();
                // Same joining as in saveNewContact, with the variables swapped: string holds the
                // numbers and phonestr holds the types.
                for(i = 0; i < size; ++i)
                {
                    if(phonelist.get(i) != null && list.get(i) != null)
                    {
                        if(string.length() > 0)
                        {
                            string = String.valueOf(string) + ",";
                            phonestr = String.valueOf(phonestr) + ",";
                        }
                        string = String.valueOf(string) + phonelist.get(i);
                        phonestr = String.valueOf(phonestr) + list.get(i);
                    }
                }
                final List<String> list2 = new ArrayList<String>();
                list2.add(0, contactname);
                list2.add(1, string);
                list2.add(2, phonestr);
                list2.add(3, "0");
                list2.add(4, "0");
                list2.add(5, "0");
                list2.add(6, "0");
                list2.add(7, "");
                list2.add(8, "");
                list2.add(9, "");
                list2.add(10, "");
                list2.add(11, "0");
                // put replaces the entry under the same key, so the contact keeps its id and all
                // its old values are overwritten.
                CommonGui.localContacts.put(contactId, list2);
                PhoneService.localContactsChanged = true;
                this.finish();
                return;
            }
            final ContentResolver contentResolver = this.getContentResolver();
            // The rest of the method needs the resolver; without it the method only logs and the
            // activity stays open.
            if(contentResolver == null)
            {
                CommonGui.getInstance().log(3, "ERROR, phoneservice GetContactSipUris cannot create ContentResolver");
                return;
            }
            if(contactname != null && contactname.length() > 0)
            {
                ContactDetails.contactName = contactname;
                if(sdkVersion>= 5)
                {
                    final ContentValues contentValues = new ContentValues();
                    contentValues.clear();
                    contentValues.put(displayNameColumn, contactname);
                    // The selection matches this contact's StructuredName rows whose display name
                    // still equals originalName. Example: editing "Ann" to "Anna" rewrites rows
                    // with contact id contactId, the name MIME type and display name "Ann".
                    this.getContentResolver().update(dataUri, contentValues, dataContactIdColumn + " = ? AND " + dataMimeTypeColumn + " = ? AND " + displayNameColumn + " = ?", new String[] { contactId, nameItemType, originalName });
                }
                else
                {
                    final ContentValues contentValues2 = new ContentValues();
                    contentValues2.put(Contacts.People.NAME, contactname);
                    contentValues2.put("starred", 0);
                    contentResolver.update(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, CommonGui.parseLongOrDefault(contactId, 0)), contentValues2, "", new String[] { contactId });
                }
                // Every row is dispatched, including hidden ones, because a removed row is hidden
                // but still flagged "delete". Rows with an empty flag run no operation. Unlike the
                // local path, numeric SIP URIs are not moved here, and each row keeps its own
                // type.
                this.choosePhoneDbOperation(this.phoneFlag0, this.phoneIdLabel0, this.phoneField0, this.getPhoneType(this.phoneTypeButton0));
                this.choosePhoneDbOperation(this.phoneFlag1, this.phoneIdLabel1, this.phoneField1, this.getPhoneType(this.phoneTypeButton1));
                this.choosePhoneDbOperation(this.phoneFlag2, this.phoneIdLabel2, this.phoneField2, this.getPhoneType(this.phoneTypeButton2));
                this.choosePhoneDbOperation(this.phoneFlag3, this.phoneIdLabel3, this.phoneField3, this.getPhoneType(this.phoneTypeButton3));
                this.choosePhoneDbOperation(this.phoneFlag4, this.phoneIdLabel4, this.phoneField4, this.getPhoneType(this.phoneTypeButton4));
                this.choosePhoneDbOperation(this.phoneFlag5, this.phoneIdLabel5, this.phoneField5, this.getPhoneType(this.phoneTypeButton5));
                this.choosePhoneDbOperation(this.phoneFlag6, this.phoneIdLabel6, this.phoneField6, this.getPhoneType(this.phoneTypeButton6));
                this.choosePhoneDbOperation(this.phoneFlag7, this.phoneIdLabel7, this.phoneField7, this.getPhoneType(this.phoneTypeButton7));
                this.choosePhoneDbOperation(this.phoneFlag8, this.phoneIdLabel8, this.phoneField8, this.getPhoneType(this.phoneTypeButton8));
                this.choosePhoneDbOperation(this.phoneFlag9, this.phoneIdLabel9, this.phoneField9, this.getPhoneType(this.phoneTypeButton9));
                // The typed name is passed so that inserted and updated SIP URIs are mapped to it
                // through saveSipuriName.
                this.chooseSipuriDbOperation(this.sipuriFlag0, this.sipuriIdLabel0, this.sipuriField0, contactname);
                this.chooseSipuriDbOperation(this.sipuriFlag1, this.sipuriIdLabel1, this.sipuriField1, contactname);
                this.chooseSipuriDbOperation(this.sipuriFlag2, this.sipuriIdLabel2, this.sipuriField2, contactname);
                this.chooseSipuriDbOperation(this.sipuriFlag3, this.sipuriIdLabel3, this.sipuriField3, contactname);
                this.chooseSipuriDbOperation(this.sipuriFlag4, this.sipuriIdLabel4, this.sipuriField4, contactname);
                if(!this.initialData.equals(this.currentData))
                {
                    final Toast text = Toast.makeText(this, this.getResources().getString(R.string.contact_saved), Toast.LENGTH_LONG);
                    text.setGravity(16, 0, 0);
                    text.show();
                }
                this.finish();
            }
            else
            {
                // An empty name in the provider path saves nothing, not even the row operations,
                // and keeps the activity open.
                this.showAlert(this.getResources().getString(R.string.name), this.getResources().getString(R.string.contact_name));
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact SaveEditedContact", sourceError);
        }
    }

    /**
     * Turns a type button's label back into a numeric type string by comparing it with the same
     * seven localized strings used by fillPhoneLayout and chooseType. Example: a button showing
     * the localized "mobile" text gives Integer.toString(typeMobile). A blank or unrecognised
     * label gives typeOther, and an exception gives "", which callers then parse with typeOther as
     * the fallback.
     */
    private String getPhoneType(Button phoneType)
    {
        String typeChosen = "";
        try
        {
            String s = phoneType.getText().toString().trim() ;
            if (s != null && s.length() > 0)
            {
                if (s.equals(this.getResources().getString(R.string.home)))
                {
                    typeChosen = Integer.toString(typeHome);
                }
                else if (s.equals(this.getResources().getString(R.string.mobile)))
                {
                    typeChosen = Integer.toString(typeMobile);
                }
                else if (s.equals(this.getResources().getString(R.string.work)))
                {
                    typeChosen = Integer.toString(typeWork);
                }
                else if (s.equals(this.getResources().getString(R.string.other)))
                {
                    typeChosen = Integer.toString(typeOther);
                }
                else if (s.equals(this.getResources().getString(R.string.fax_home)))
                {
                    typeChosen = Integer.toString(typeFaxHome);
                }
                else if (s.equals(this.getResources().getString(R.string.fax_work)))
                {
                    typeChosen = Integer.toString(typeFaxWork);
                }
                else if (s.equals(this.getResources().getString(R.string.pager)))
                {
                    typeChosen = Integer.toString(typePager);
                }
                else
                {
                    typeChosen = Integer.toString(typeOther);
                }
            }
            else
            {
                typeChosen = Integer.toString(typeOther);
            }
        }
        catch(Throwable e)
        {
            CommonGui.getInstance().log(2, "addeditcontact GetPhoneType", e);
            typeChosen = "";
        }
        return typeChosen;
    }

    /**
     * Dispatches on action. Any value other than "add" or "edit" does nothing, so the activity
     * stays open.
     */
    public final void saveContact()
    {
        try
        {
            if(action.equals("add"))
                saveNewContact();
            else if(action.equals("edit"))
                saveEditedContact();
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact SaveContact", sourceError);
        }
    }

    static {
        // Runs once when the class is loaded, before any instance exists. The names are reset to
        // empty values first, so anything the reflection below fails to reach stays empty, not
        // unset.
        AddEditContact.dataUri = null;
        AddEditContact.phoneItemType = "";
        AddEditContact.phoneNumberColumn = "";
        AddEditContact.phoneTypeColumn = "";
        AddEditContact.rawAccountType = "";
        AddEditContact.rawAccountName = "";
        AddEditContact.rawContactIdColumn = "";
        AddEditContact.rawNameColumn = "";
        AddEditContact.dataRawContactIdColumn = "";
        AddEditContact.dataMimeTypeColumn = "";
        AddEditContact.nameItemType = "";
        AddEditContact.displayNameColumn = "";
        AddEditContact.dataContactIdColumn = "";
        AddEditContact.contactMethodMimeType = "";
        AddEditContact.imDataColumn = "";
        AddEditContact.imTypeColumn = "";
        AddEditContact.imItemType = "";
        AddEditContact.imProtocolColumn = "";
        AddEditContact.contactsExtraColumn = "";
        AddEditContact.contactsDataDirectory = "";
        sdkVersion = Build.VERSION.SDK_INT;
        if(sdkVersion >= 5) //android 2.0
        {
            try
            {
                // ContactsContract classes and fields are looked up by name through reflection, so
                // the class itself does not refer to them directly. A missing class or field
                // throws into the catch below, and every assignment after that point is skipped.
                Class phoneClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
                typeHome = ((Integer) phoneClass.getField("TYPE_HOME").get(phoneClass)).intValue();
                typeMobile = ((Integer) phoneClass.getField("TYPE_MOBILE").get(phoneClass)).intValue();
                typeWork = ((Integer) phoneClass.getField("TYPE_WORK").get(phoneClass)).intValue();
                typeOther = ((Integer) phoneClass.getField("TYPE_OTHER").get(phoneClass)).intValue();
                typeFaxHome = ((Integer) phoneClass.getField("TYPE_FAX_HOME").get(phoneClass)).intValue();
                typeFaxWork = ((Integer) phoneClass.getField("TYPE_FAX_WORK").get(phoneClass)).intValue();
                typePager = ((Integer) phoneClass.getField("TYPE_PAGER").get(phoneClass)).intValue();
                phoneItemType = (String)phoneClass.getField("CONTENT_ITEM_TYPE").get(phoneClass);
                phoneNumberColumn = (String)phoneClass.getField("NUMBER").get(phoneClass);
                phoneTypeColumn = (String)phoneClass.getField("TYPE").get(phoneClass);
                phoneContentUri = (Uri) phoneClass.getField("CONTENT_URI").get(phoneClass);

                Class rawContactsClass = Class.forName("android.provider.ContactsContract$RawContacts");
                rawAccountType = (String)rawContactsClass.getField("ACCOUNT_TYPE").get(rawContactsClass);
                rawAccountName = (String)rawContactsClass.getField("ACCOUNT_NAME").get(rawContactsClass);
                rawContactsUri = (Uri) rawContactsClass.getField("CONTENT_URI").get(rawContactsClass);
                rawContactIdColumn = (String)rawContactsClass.getField("CONTACT_ID").get(rawContactsClass);
                // rawNameColumn holds the value of RawContacts._ID. insertPhone and insertSipuri
                // select it to get the raw contact id for a given contact id.
                rawNameColumn = (String)rawContactsClass.getField("_ID").get(rawContactsClass);

                Class dataClass = Class.forName("android.provider.ContactsContract$Data");
                dataUri = (Uri) dataClass.getField("CONTENT_URI").get(dataClass);
                dataRawContactIdColumn = (String)dataClass.getField("RAW_CONTACT_ID").get(dataClass);
                dataMimeTypeColumn = (String)dataClass.getField("MIMETYPE").get(dataClass);

                // Data is looked up again for the contact id column. saveEditedContact uses that
                // column in its name update selection.
                dataClass = Class.forName("android.provider.ContactsContract$Data");
                contactMethodsUri = (Uri) dataClass.getField("CONTENT_URI").get(dataClass);
                dataContactIdColumn = (String)dataClass.getField("CONTACT_ID").get(dataClass);
                contactMethodMimeType = (String)dataClass.getField("MIMETYPE").get(dataClass);

                // The Contacts.Data directory name is appended to raw contact URIs to reach their
                // data rows.
                Class contactsDataClass = Class.forName("android.provider.ContactsContract$Contacts$Data");
                contactsDataDirectory = (String)contactsDataClass.getField("CONTENT_DIRECTORY").get(contactsDataClass);

                Class nameClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
                nameItemType = (String)nameClass.getField("CONTENT_ITEM_TYPE").get(nameClass);
                displayNameColumn = (String)nameClass.getField("DISPLAY_NAME").get(nameClass);

                Class contactsClass = Class.forName("android.provider.ContactsContract$Contacts");
                contactsUri = (Uri) contactsClass.getField("CONTENT_URI").get(contactsClass);
                contactsExtraColumn = (String)contactsClass.getField("_ID").get(contactsClass);

                Class imClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Im");
                imDataColumn = (String)imClass.getField("DATA").get(imClass);
                imTypeColumn = (String)imClass.getField("TYPE").get(imClass);
                imTypeOther = ((Integer) imClass.getField("TYPE_OTHER").get(imClass)).intValue();
                imItemType =  (String)imClass.getField("CONTENT_ITEM_TYPE").get(imClass);
                imProtocolColumn =  (String)imClass.getField("PROTOCOL").get(imClass);
                imProtocolJabber = ((Integer) imClass.getField("PROTOCOL_JABBER").get(imClass)).intValue();
            }
            catch(Throwable ex)
            {
                // After a failure here, the new-API methods work with empty names and a null
                // dataUri; their errors are caught and logged inside each method.
                CommonGui.getInstance().log(3, "ERROR, contactdetails Throwable at contacts class loader: " + ex.toString());
            }
        }
        else //old api
        {
            // Below level 5 the type codes are fixed integers, and the provider methods use the
            // legacy Contacts constants directly, not the reflected names.
            typeHome = 1;
            typeMobile = 2;
            typeWork = 3;
            typeOther = 7;
            typeFaxHome = 5;
            typeFaxWork = 4;
            typePager = 6;
            contactMethodsUri = Contacts.ContactMethods.CONTENT_URI;
            dataContactIdColumn = Contacts.ContactMethods.PERSON_ID;
            imDataColumn = Contacts.ContactMethods.DATA;
            imTypeColumn = Contacts.ContactMethods.TYPE;
            legacyImType = 3;
        }
    }

    /**
     * Opens a single-choice dialog with the seven phone type labels and preselects the one now on
     * the button. A label the dialog does not know preselects index 0. Picking an item writes its
     * label to the button and closes the dialog. The list order here must match the switch in the
     * click handler, because the handler receives only the index. Example: a button showing the
     * work label preselects index 2.
     */
    public final void chooseType(final Button typeButton)
    {
        try
        {
            CommonGui.getInstance().log(5, "EVENT, addeditcontact ChooseType onclick");
            String title = this.getResources().getString(R.string.contact_alert_title);
            CharSequence[] items = new String[] {this.getResources().getString(R.string.home), this.getResources().getString(R.string.mobile), this.getResources().getString(R.string.work),
            this.getResources().getString(R.string.other), this.getResources().getString(R.string.fax_home), this.getResources().getString(R.string.fax_work), this.getResources().getString(R.string.pager)};
            int selection = -1;
            String typeChosen = typeButton.getText().toString().trim();
            if (typeChosen.equals(this.getResources().getString(R.string.home)))
            {
                selection = 0;
            }
            else if (typeChosen.equals(this.getResources().getString(R.string.mobile)))
            {
                selection = 1;
            }
            else if (typeChosen.equals(this.getResources().getString(R.string.work)))
            {
                selection = 2;
            }
            else if (typeChosen.equals(this.getResources().getString(R.string.other)))
            {
                selection = 3;
            }
            else if (typeChosen.equals(this.getResources().getString(R.string.fax_home)))
            {
                selection = 4;
            }
            else if (typeChosen.equals(this.getResources().getString(R.string.fax_work)))
            {
                selection = 5;
            }
            else if (typeChosen.equals(this.getResources().getString(R.string.pager)))
            {
                selection = 6;
            }
            else
            {
                selection = 0;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The listener captures typeButton, so each dialog writes to the row it was opened
            // for.
            builder.setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item)
                {
                    switch(item)
                    {
                        // The handler dismisses through the typeDialog field, not the dialog
                        // argument, so it relies on that field still pointing to this dialog.
                        case 0 : typeButton.setText(getResources().getString(R.string.home)); typeDialog.dismiss(); typeDialog = null; break;
                        case 1 : typeButton.setText(getResources().getString(R.string.mobile)); typeDialog.dismiss(); typeDialog = null; break;
                        case 2 : typeButton.setText(getResources().getString(R.string.work)); typeDialog.dismiss(); typeDialog = null; break;
                        case 3 : typeButton.setText(getResources().getString(R.string.other)); typeDialog.dismiss(); typeDialog = null; break;
                        case 4 : typeButton.setText(getResources().getString(R.string.fax_home)); typeDialog.dismiss(); typeDialog = null; break;
                        case 5 : typeButton.setText(getResources().getString(R.string.fax_work)); typeDialog.dismiss(); typeDialog = null; break;
                        case 6 : typeButton.setText(getResources().getString(R.string.pager)); typeDialog.dismiss(); typeDialog = null; break;
                    }
                }
            });
            // The dialog is kept in typeDialog so the item handler can dismiss it.
            this.typeDialog = builder.create();
            this.typeDialog.setTitle(title);
            this.typeDialog.setIcon(R.drawable.dropdown);
            this.typeDialog.show();
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact ChooseType", sourceError);
        }
    }

    /**
     * Only delegates to the base class; failures are logged and not rethrown.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig)
    {
        try
        {
            super.onConfigurationChanged(newConfig);
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact onConfigurationChanged", sourceError);
        }
    }

    /**
     * Builds the screen in a fixed order: theme and layout, then widget lookups, then click
     * listeners and text watchers, then the intent's action, and only then the rows are filled.
     * The watchers therefore exist when the edit data is written into the fields. Exceptions are
     * caught and logged, so a failure leaves a partly set-up screen and does not close the
     * activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            // Published before anything else, so other code can reach the activity while it is
            // still being set up.
            AddEditContact.instance = this;
            CommonGui.getInstance().setWindowFeatures(this);
            CommonGui.getInstance().setCurrentTheme(this, "");
            this.setContentView(R.layout.add_edit_contacts);
            CommonGui.setActivityScreenOrientation(this);
            CommonGui.getInstance().getVideoPriority(this);

            CommonGui.getInstance().putToDebugLog("EVENT, addeditcontact created", 5);

            // Kept in step with the lifecycle: true in onCreate, onRestart and onResume; false in
            // onPause, onStop and onDestroy.
            PhoneService.addEditContactVisible = true;

            TextView title = (TextView) findViewById(R.id.add_edit_contact_title);
            contactNameField = (EditText) findViewById(R.id.contactname);
            phoneTypeButton0 = (Button) findViewById(R.id.btn_type_0);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton0);
            phoneTypeButton1 = (Button) findViewById(R.id.btn_type_1);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton1);
            phoneTypeButton2 = (Button) findViewById(R.id.btn_type_2);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton2);
            phoneTypeButton3 = (Button) findViewById(R.id.btn_type_3);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton3);
            phoneTypeButton4 = (Button) findViewById(R.id.btn_type_4);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton4);
            phoneTypeButton5 = (Button) findViewById(R.id.btn_type_5);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton5);
            phoneTypeButton6 = (Button) findViewById(R.id.btn_type_6);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton6);
            phoneTypeButton7 = (Button) findViewById(R.id.btn_type_7);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton7);
            phoneTypeButton8 = (Button) findViewById(R.id.btn_type_8);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton8);
            phoneTypeButton9 = (Button) findViewById(R.id.btn_type_9);
            CommonGui.getInstance().setButtonSelector(this, phoneTypeButton9);
            removePhoneButton0 = (ImageButton) findViewById(R.id.remove_nr_field_0);
            removePhoneButton1 = (ImageButton) findViewById(R.id.remove_nr_field_1);
            removePhoneButton2 = (ImageButton) findViewById(R.id.remove_nr_field_2);
            removePhoneButton3 = (ImageButton) findViewById(R.id.remove_nr_field_3);
            removePhoneButton4 = (ImageButton) findViewById(R.id.remove_nr_field_4);
            removePhoneButton5 = (ImageButton) findViewById(R.id.remove_nr_field_5);
            removePhoneButton6 = (ImageButton) findViewById(R.id.remove_nr_field_6);
            removePhoneButton7 = (ImageButton) findViewById(R.id.remove_nr_field_7);
            removePhoneButton8 = (ImageButton) findViewById(R.id.remove_nr_field_8);
            removePhoneButton9 = (ImageButton) findViewById(R.id.remove_nr_field_9);
            removeSipuriButton0 = (ImageButton) findViewById(R.id.remove_sipuri_field_0);
            removeSipuriButton1 = (ImageButton) findViewById(R.id.remove_sipuri_field_1);
            removeSipuriButton2 = (ImageButton) findViewById(R.id.remove_sipuri_field_2);
            removeSipuriButton3 = (ImageButton) findViewById(R.id.remove_sipuri_field_3);
            removeSipuriButton4 = (ImageButton) findViewById(R.id.remove_sipuri_field_4);
            phoneField0 = (EditText) findViewById(R.id.phone_0);
            phoneField1 = (EditText) findViewById(R.id.phone_1);
            phoneField2 = (EditText) findViewById(R.id.phone_2);
            phoneField3 = (EditText) findViewById(R.id.phone_3);
            phoneField4 = (EditText) findViewById(R.id.phone_4);
            phoneField5 = (EditText) findViewById(R.id.phone_5);
            phoneField6 = (EditText) findViewById(R.id.phone_6);
            phoneField7 = (EditText) findViewById(R.id.phone_7);
            phoneField8 = (EditText) findViewById(R.id.phone_8);
            phoneField9 = (EditText) findViewById(R.id.phone_9);
            sipuriField0 = (EditText) findViewById(R.id.sipuri_0);
            sipuriField1 = (EditText) findViewById(R.id.sipuri_1);
            sipuriField2 = (EditText) findViewById(R.id.sipuri_2);
            sipuriField3 = (EditText) findViewById(R.id.sipuri_3);
            sipuriField4 = (EditText) findViewById(R.id.sipuri_4);
            phoneIdLabel0 = (TextView) findViewById(R.id.id_phone0);
            phoneIdLabel1 = (TextView) findViewById(R.id.id_phone1);
            phoneIdLabel2 = (TextView) findViewById(R.id.id_phone2);
            phoneIdLabel3 = (TextView) findViewById(R.id.id_phone3);
            phoneIdLabel4 = (TextView) findViewById(R.id.id_phone4);
            phoneIdLabel5 = (TextView) findViewById(R.id.id_phone5);
            phoneIdLabel6 = (TextView) findViewById(R.id.id_phone6);
            phoneIdLabel7 = (TextView) findViewById(R.id.id_phone7);
            phoneIdLabel8 = (TextView) findViewById(R.id.id_phone8);
            phoneIdLabel9 = (TextView) findViewById(R.id.id_phone9);
            phoneFlag0 = (TextView) findViewById(R.id.flag_phone0);
            phoneFlag1 = (TextView) findViewById(R.id.flag_phone1);
            phoneFlag2 = (TextView) findViewById(R.id.flag_phone2);
            phoneFlag3 = (TextView) findViewById(R.id.flag_phone3);
            phoneFlag4 = (TextView) findViewById(R.id.flag_phone4);
            phoneFlag5 = (TextView) findViewById(R.id.flag_phone5);
            phoneFlag6 = (TextView) findViewById(R.id.flag_phone6);
            phoneFlag7 = (TextView) findViewById(R.id.flag_phone7);
            phoneFlag8 = (TextView) findViewById(R.id.flag_phone8);
            phoneFlag9 = (TextView) findViewById(R.id.flag_phone9);
            sipuriIdLabel0 = (TextView) findViewById(R.id.id_sipuri0);
            sipuriIdLabel1 = (TextView) findViewById(R.id.id_sipuri1);
            sipuriIdLabel2 = (TextView) findViewById(R.id.id_sipuri2);
            sipuriIdLabel3 = (TextView) findViewById(R.id.id_sipuri3);
            sipuriIdLabel4 = (TextView) findViewById(R.id.id_sipuri4);
            sipuriFlag0 = (TextView) findViewById(R.id.flag_sipuri0);
            sipuriFlag1 = (TextView) findViewById(R.id.flag_sipuri1);
            sipuriFlag2 = (TextView) findViewById(R.id.flag_sipuri2);
            sipuriFlag3 = (TextView) findViewById(R.id.flag_sipuri3);
            sipuriFlag4 = (TextView) findViewById(R.id.flag_sipuri4);
            phoneLayout0 = (LinearLayout) findViewById(R.id.layout_phone_0);
            phoneLayout1 = (LinearLayout) findViewById(R.id.layout_phone_1);
            phoneLayout2 = (LinearLayout) findViewById(R.id.layout_phone_2);
            phoneLayout3 = (LinearLayout) findViewById(R.id.layout_phone_3);
            phoneLayout4 = (LinearLayout) findViewById(R.id.layout_phone_4);
            phoneLayout5 = (LinearLayout) findViewById(R.id.layout_phone_5);
            phoneLayout6 = (LinearLayout) findViewById(R.id.layout_phone_6);
            phoneLayout7 = (LinearLayout) findViewById(R.id.layout_phone_7);
            phoneLayout8 = (LinearLayout) findViewById(R.id.layout_phone_8);
            phoneLayout9 = (LinearLayout) findViewById(R.id.layout_phone_9);
            sipuriLayout0 = (LinearLayout) findViewById(R.id.layout_sipuri_0);
            sipuriLayout1 = (LinearLayout) findViewById(R.id.layout_sipuri_1);
            sipuriLayout2 = (LinearLayout) findViewById(R.id.layout_sipuri_2);
            sipuriLayout3 = (LinearLayout) findViewById(R.id.layout_sipuri_3);
            sipuriLayout4 = (LinearLayout) findViewById(R.id.layout_sipuri_4);
            addPhoneButton = (ImageButton) findViewById(R.id.add_nr_field);
            addSipuriButton = (ImageButton) findViewById(R.id.add_sipuri_field);
            saveButton = (Button) findViewById(R.id.contact_save);
            CommonGui.getInstance().setButtonSelector(this, saveButton);
            revertButton = (Button) findViewById(R.id.contact_revert);
            CommonGui.getInstance().setButtonSelector(this, revertButton);

            // Shows the first hidden phone row, sets its type label to "other", opens the type
            // chooser for it and flags it "insert". With all ten rows visible, a click does
            // nothing. A row hidden by its remove button counts as free and can be reused.
            addPhoneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate addphone onclick");
                    if(phoneLayout0.getVisibility() == View.GONE)
                    {
                        phoneTypeButton0.setText(getResources().getString(R.string.other));
                        // The chooser is opened before the row is shown; the row's label stays
                        // "other" until an item is picked.
                        chooseType(phoneTypeButton0);
                        phoneLayout0.setVisibility(View.VISIBLE);
                        phoneFlag0.setText("insert");
                    }
                    else if(phoneLayout1.getVisibility() == View.GONE)
                    {
                        phoneTypeButton1.setText(getResources().getString(R.string.other));
                        chooseType(phoneTypeButton1);
                        phoneLayout1.setVisibility(View.VISIBLE);
                        phoneFlag1.setText("insert");
                    }
                    else if(phoneLayout2.getVisibility() == View.GONE)
                    {
                        phoneTypeButton2.setText(getResources().getString(R.string.other));
                        chooseType(phoneTypeButton2);
                        phoneLayout2.setVisibility(View.VISIBLE);
                        phoneFlag2.setText("insert");
                    }
                    else if(phoneLayout3.getVisibility() == View.GONE)
                    {
                        phoneTypeButton3.setText(getResources().getString(R.string.other));
                        chooseType(phoneTypeButton3);
                        phoneLayout3.setVisibility(View.VISIBLE);
                        phoneFlag3.setText("insert");
                    }
                    else if(phoneLayout4.getVisibility() == View.GONE)
                    {
                        phoneTypeButton4.setText(getResources().getString(R.string.other));
                        chooseType(phoneTypeButton4);
                        phoneLayout4.setVisibility(View.VISIBLE);
                        phoneFlag4.setText("insert");
                    }
                    else if(phoneLayout5.getVisibility() == View.GONE)
                    {
                        phoneTypeButton5.setText(getResources().getString(R.string.other));
                        chooseType(phoneTypeButton5);
                        phoneLayout5.setVisibility(View.VISIBLE);
                        phoneFlag5.setText("insert");
                    }
                    else if(phoneLayout6.getVisibility() == View.GONE)
                    {
                        phoneTypeButton6.setText(getResources().getString(R.string.other));
                        chooseType(phoneTypeButton6);
                        phoneLayout6.setVisibility(View.VISIBLE);
                        phoneFlag6.setText("insert");
                    }
                    else if(phoneLayout7.getVisibility() == View.GONE)
                    {
                        phoneTypeButton7.setText(getResources().getString(R.string.other));
                        chooseType(phoneTypeButton7);
                        phoneLayout7.setVisibility(View.VISIBLE);
                        phoneFlag7.setText("insert");
                    }
                    else if(phoneLayout8.getVisibility() == View.GONE)
                    {
                        phoneTypeButton8.setText(getResources().getString(R.string.other));
                        chooseType(phoneTypeButton8);
                        phoneLayout8.setVisibility(View.VISIBLE);
                        phoneFlag8.setText("insert");
                    }
                    else if(phoneLayout9.getVisibility() == View.GONE)
                    {
                        phoneTypeButton9.setText(getResources().getString(R.string.other));
                        chooseType(phoneTypeButton9);
                        phoneLayout9.setVisibility(View.VISIBLE);
                        phoneFlag9.setText("insert");
                    }
                }
            });

            // Shows the first hidden SIP row and flags it "insert". With all five visible, a click
            // does nothing.
            addSipuriButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate addsipuri onclick");
                    if(sipuriLayout0.getVisibility() == View.GONE)
                    {
                        sipuriLayout0.setVisibility(View.VISIBLE);
                        sipuriFlag0.setText("insert");
                    }
                    else if(sipuriLayout1.getVisibility() == View.GONE)
                    {
                        sipuriLayout1.setVisibility(View.VISIBLE);
                        sipuriFlag1.setText("insert");
                    }
                    else if(sipuriLayout2.getVisibility() == View.GONE)
                    {
                        sipuriLayout2.setVisibility(View.VISIBLE);
                        sipuriFlag2.setText("insert");
                    }
                    else if(sipuriLayout3.getVisibility() == View.GONE)
                    {
                        sipuriLayout3.setVisibility(View.VISIBLE);
                        sipuriFlag3.setText("insert");
                    }
                    else if(sipuriLayout4.getVisibility() == View.GONE)
                    {
                        sipuriLayout4.setVisibility(View.VISIBLE);
                        sipuriFlag4.setText("insert");
                    }
                }
            });

            // Clears the text before setting the flag so that the text watcher's "update" is
            // overwritten with "delete". The cleared, hidden row is then skipped by the form-data
            // readers, while saveEditedContact still deletes it by its id.
            removePhoneButton0.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField0.setText("");
                    phoneLayout0.setVisibility(View.GONE);
                    phoneFlag0.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 0 onclick");
                }
            });

            removePhoneButton1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField1.setText("");
                    phoneLayout1.setVisibility(View.GONE);
                    phoneFlag1.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 1 onclick");
                }
            });

            removePhoneButton2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField2.setText("");
                    phoneLayout2.setVisibility(View.GONE);
                    phoneFlag2.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 2 onclick");
                }
            });

            removePhoneButton3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField3.setText("");
                    phoneLayout3.setVisibility(View.GONE);
                    phoneFlag3.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 3 onclick");
                }
            });

            removePhoneButton4.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField4.setText("");
                    phoneLayout4.setVisibility(View.GONE);
                    phoneFlag4.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 4 onclick");
                }
            });

            removePhoneButton5.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField5.setText("");
                    phoneLayout5.setVisibility(View.GONE);
                    phoneFlag5.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 5 onclick");
                }
            });

            removePhoneButton6.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField6.setText("");
                    phoneLayout6.setVisibility(View.GONE);
                    phoneFlag6.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 6 onclick");
                }
            });

            removePhoneButton7.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField7.setText("");
                    phoneLayout7.setVisibility(View.GONE);
                    phoneFlag7.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 7 onclick");
                }
            });

            removePhoneButton8.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField8.setText("");
                    phoneLayout8.setVisibility(View.GONE);
                    phoneFlag8.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 8 onclick");
                }
            });

            removePhoneButton9.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    phoneField9.setText("");
                    phoneLayout9.setVisibility(View.GONE);
                    phoneFlag9.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 9 onclick");
                }
            });

            // SIP rows are removed the same way: clear first, then hide, then flag "delete".
            removeSipuriButton0.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sipuriField0.setText("");
                    sipuriLayout0.setVisibility(View.GONE);
                    sipuriFlag0.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 10 onclick");
                }
            });

            removeSipuriButton1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sipuriField1.setText("");
                    sipuriLayout1.setVisibility(View.GONE);
                    sipuriFlag1.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 11 onclick");
                }
            });

            removeSipuriButton2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sipuriField2.setText("");
                    sipuriLayout2.setVisibility(View.GONE);
                    sipuriFlag2.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 12 onclick");
                }
            });

            removeSipuriButton3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sipuriField3.setText("");
                    sipuriLayout3.setVisibility(View.GONE);
                    sipuriFlag3.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 13 onclick");
                }
            });

            removeSipuriButton4.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sipuriField4.setText("");
                    sipuriLayout4.setVisibility(View.GONE);
                    sipuriFlag4.setText("delete");
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate remove 14 onclick");
                }
            });

            // Attached before the edit data is filled in, so filling a loaded row in edit mode
            // also sets its flag to "update" and every loaded row is rewritten on save.
            addSipuriFlagWatcher(phoneField0, phoneFlag0);
            addSipuriFlagWatcher(phoneField1, phoneFlag1);
            addSipuriFlagWatcher(phoneField2, phoneFlag2);
            addSipuriFlagWatcher(phoneField3, phoneFlag3);
            addSipuriFlagWatcher(phoneField4, phoneFlag4);
            addSipuriFlagWatcher(phoneField5, phoneFlag5);
            addSipuriFlagWatcher(phoneField6, phoneFlag6);
            addSipuriFlagWatcher(phoneField7, phoneFlag7);
            addSipuriFlagWatcher(phoneField8, phoneFlag8);
            addSipuriFlagWatcher(phoneField9, phoneFlag9);
            addSipuriFlagWatcher(sipuriField0, sipuriFlag0);
            addSipuriFlagWatcher(sipuriField1, sipuriFlag1);
            addSipuriFlagWatcher(sipuriField2, sipuriFlag2);
            addSipuriFlagWatcher(sipuriField3, sipuriFlag3);
            addSipuriFlagWatcher(sipuriField4, sipuriFlag4);

            // Saving from the button goes through the same dispatch as the menu and the Back key.
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate save onclick");
                    saveContact();
                }
            });

            // Closes the activity without saving; unsaved changes to the form are lost.
            revertButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                    CommonGui.getInstance().log(5, "EVENT, addeditcontact onCreate revert onclick");
                }
            });

            // If the intent carries no extras, getExtras returns null, and the outer catch logs
            // the failure. The listeners set above remain, but the rows are not filled.
            Bundle extras = getIntent().getExtras();
            action = extras.getString("action");
            if(action != null && action.length() > 0)
            {
                if(action.equals("add"))
                {
                    title.setText(this.getResources().getString(R.string.add_edit_ct_add_title));
                    numberToAdd = extras.getString("numbertoadd");
                }
                else if(action.equals("edit"))
                {
                    title.setText(this.getResources().getString(R.string.add_edit_ct_edit_title));
                    contactId = extras.getString("id");
                    contactName = extras.getString("name");
                    originalName = contactName;
                }
                else
                {
                    // An unknown action closes the activity. The code below still runs but matches
                    // neither branch, so only the type-button listeners are attached.
                    this.finish();
                }
            }

            // The inner try keeps a failure while filling rows from skipping the type-button
            // listeners that follow, and the reverse holds too.
            try
            {
                int i = 0;
                if(action.equals("add"))
                {
                    // A numeric value starts a phone row with the mobile label; anything else goes
                    // into SIP row 0.
                    if(numberToAdd != null && numberToAdd.length() > 0)
                    {
                        if(CommonGui.getInstance().isNumeric(numberToAdd, new char[]{}))
                        {
                            phoneLayout0.setVisibility(View.VISIBLE);
                            phoneTypeButton0.setText(this.getResources().getString(R.string.mobile));
                            phoneField0.setText(numberToAdd);
                        }
                        else
                        {
                            sipuriLayout0.setVisibility(View.VISIBLE);
                            sipuriField0.setText(numberToAdd);
                        }
                    }
                    else
                    {
                        // With nothing to prefill, one empty phone row with the mobile label is
                        // shown. Its flag stays empty because add mode does not use flags.
                        phoneLayout0.setVisibility(View.VISIBLE);
                        phoneTypeButton0.setText(this.getResources().getString(R.string.mobile));
                    }
                }
                else if(action.equals("edit"))
                {
                    // initialData concatenates the name with each loaded number and SIP URI in
                    // order. Example: "Ann" with phone "123" and SIP "a@b" gives "Ann123a@b".
                    // onKeyDown builds currentData the same way, so an unchanged form gives equal
                    // strings and no toast.
                    contactNameField.setText(contactName);
                    initialData = contactName;
                    // Each entry is {number, type, id}. At most ten are shown; any more are added
                    // to initialData but get no row.
                    String[][] phones = CommonGui.getContactPhones(contactId);
                    if(phones != null && phones.length > 0)
                    {
                        // The loop bound caps this at ten entries, and each pass fills the first
                        // hidden row, so entries keep their order.
                        for(i=0; i<phones.length && i<10; i++)
                        {
                            initialData += phones[i][0];
                            if(phoneLayout0.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout0, phoneField0, phoneTypeButton0, phoneIdLabel0, phones[i][0], phones[i][1], phones[i][2]);
                            }
                            else if(phoneLayout1.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout1, phoneField1, phoneTypeButton1, phoneIdLabel1, phones[i][0], phones[i][1], phones[i][2]);
                            }
                            else if(phoneLayout2.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout2, phoneField2, phoneTypeButton2, phoneIdLabel2, phones[i][0], phones[i][1], phones[i][2]);
                            }
                            else if(phoneLayout3.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout3, phoneField3, phoneTypeButton3, phoneIdLabel3, phones[i][0], phones[i][1], phones[i][2]);
                            }
                            else if(phoneLayout4.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout4, phoneField4, phoneTypeButton4, phoneIdLabel4, phones[i][0], phones[i][1], phones[i][2]);
                            }
                            else if(phoneLayout5.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout5, phoneField5, phoneTypeButton5, phoneIdLabel5, phones[i][0], phones[i][1], phones[i][2]);
                            }
                            else if(phoneLayout6.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout6, phoneField6, phoneTypeButton6, phoneIdLabel6, phones[i][0], phones[i][1], phones[i][2]);
                            }
                            else if(phoneLayout7.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout7, phoneField7, phoneTypeButton7, phoneIdLabel7, phones[i][0], phones[i][1], phones[i][2]);
                            }
                            else if(phoneLayout8.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout8, phoneField8, phoneTypeButton8, phoneIdLabel8, phones[i][0], phones[i][1], phones[i][2]);
                            }
                            else if(phoneLayout9.getVisibility() == View.GONE)
                            {
                                fillPhoneLayout(phoneLayout9, phoneField9, phoneTypeButton9, phoneIdLabel9, phones[i][0], phones[i][1], phones[i][2]);
                            }
                        }
                    }
                    // Each entry is {value, id}. At most five are shown, and the id goes into the
                    // row's id label for later update or delete.
                    String[][] sipuris = CommonGui.getContactSipUris(contactId);
                    if(sipuris != null && sipuris.length>0)
                    {
                        for(i=0; i<sipuris.length && i<5; i++)
                        {
                            initialData += sipuris[i][0];
                            if(sipuriLayout0.getVisibility() == View.GONE)
                            {
                                sipuriLayout0.setVisibility(View.VISIBLE);
                                sipuriField0.setText(sipuris[i][0]);
                                sipuriIdLabel0.setText(sipuris[i][1]);
                            }
                            else if(sipuriLayout1.getVisibility() == View.GONE)
                            {
                                sipuriLayout1.setVisibility(View.VISIBLE);
                                sipuriField1.setText(sipuris[i][0]);
                                sipuriIdLabel1.setText(sipuris[i][1]);
                            }
                            else if(sipuriLayout2.getVisibility() == View.GONE)
                            {
                                sipuriLayout2.setVisibility(View.VISIBLE);
                                sipuriField2.setText(sipuris[i][0]);
                                sipuriIdLabel2.setText(sipuris[i][1]);
                            }
                            else if(sipuriLayout3.getVisibility() == View.GONE)
                            {
                                sipuriLayout3.setVisibility(View.VISIBLE);
                                sipuriField3.setText(sipuris[i][0]);
                                sipuriIdLabel3.setText(sipuris[i][1]);
                            }
                            else if(sipuriLayout4.getVisibility() == View.GONE)
                            {
                                sipuriLayout4.setVisibility(View.VISIBLE);
                                sipuriField4.setText(sipuris[i][0]);
                                sipuriIdLabel4.setText(sipuris[i][1]);
                            }
                        }
                    }
                }

                // Each type button reopens the chooser for its own row. These listeners are
                // attached in every mode, after the rows are filled.
                phoneTypeButton0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton0);
                    }
                });

                phoneTypeButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton1);
                    }
                });

                phoneTypeButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton2);
                    }
                });

                phoneTypeButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton3);
                    }
                });

                phoneTypeButton4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton4);
                    }
                });

                phoneTypeButton5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton5);
                    }
                });

                phoneTypeButton6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton6);
                    }
                });

                phoneTypeButton7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton7);
                    }
                });

                phoneTypeButton8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton8);
                    }
                });

                phoneTypeButton9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseType(phoneTypeButton9);
                    }
                });
            }
            catch(Throwable sourceError)
            {
                CommonGui.getInstance().log(2, "addeditcontact PopulateData", sourceError);
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact create", sourceError);
        }
    }

    /**
     * The two items get ids 0 and 1, which onMenuItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            menu.add(0, ID_MENU_SAVE, 0, R.string.menu_save).setIcon(null);
            menu.add(0, ID_MENU_CANCEL, 0, R.string.btn_cancel).setIcon(null);
            super.onCreateOptionsMenu(menu);
            return true;
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact onCreateOptionsMenu", sourceError);
            return false;
        }
    }

    /**
     * Clears the shared instance and the change-tracking strings, and marks the screen as not
     * visible for PhoneService.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();
            instance = null;
            initialData = "";
            currentData = "";
            PhoneService.addEditContactVisible = false;
            CommonGui.getInstance().putToDebugLog("EVENT, addeditcontact destroyed", 5);
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact onDestroy", sourceError);
        }
    }

    /**
     * Back with no repeat saves the form when it holds anything, and then still passes the key to
     * the base class. currentData is built here with includeNumericSipuris false so that no SIP
     * rows get hidden during the check. Example: name "Ann" and phone "123" give currentData
     * "Ann123". An empty form finishes without saving.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                String contactName = contactNameField.getText().toString();
                if(contactName == null)
                    contactName = "";
                contactName = contactName.trim();
                String[][] phones = this.getPhoneFormData(false);
                String[][] sipuris = this.getSipuriFormData();
                currentData = contactName;
                if(phones != null)
                {
                    for(int i=0; i<phones.length; ++i)
                        currentData += phones[i][0];
                }
                if(sipuris != null)
                {
                    for(int i=0; i<sipuris.length; ++i)
                        currentData += sipuris[i][0];
                }
                // In edit mode, a form whose name and rows are all cleared also lands in the else
                // branch and closes without saving anything.
                if((contactName != null && contactName.length() > 0) || (phones != null && phones.length > 0) || (sipuris != null && sipuris.length > 0))
                {
                    saveContact();
                }
                else
                {
                    finish();
                    return super.onKeyDown(keyCode, event);
                }
            }
            // Other keys and repeated Back events go straight to the base class.
            return super.onKeyDown(keyCode, event);
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "settings onKeyDown", sourceError);
            return false;
        }
    }

    /**
     * Save runs the same saveContact as the button. Cancel closes the activity without saving,
     * like the revert button.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        try
        {
            switch(item.getItemId())
            {
                case 0: //save button
                    saveContact();
                    return true;
                case 1: //cancel button
                    finish();
                    return true;
                default:
                    return super.onMenuItemSelected(featureId, item);
            }
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact onMenuItemSelected", sourceError);
            return false;
        }
    }


    /**
     * Only delegates; the new intent is not read, so a running instance keeps its current action
     * and rows.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        try
        {
            super.onNewIntent(intent);
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact onNewIntent", sourceError);
        }
    }

    /**
     * Marks the screen as not visible while paused.
     */
    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
            PhoneService.addEditContactVisible = false;
            CommonGui.getInstance().putToDebugLog("EVENT, addeditcontact paused", 5);
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact onPause", sourceError);
        }
    }

    /**
     * Marks the screen visible again when it returns from being stopped.
     */
    @Override
    protected void onRestart()
    {
        try
        {
            super.onRestart();
            PhoneService.addEditContactVisible = true;
            CommonGui.getInstance().putToDebugLog("EVENT, addeditcontact restarted", 5);
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact onRestart", sourceError);
        }
    }

    /**
     * Marks the screen visible each time it comes to the front.
     */
    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            PhoneService.addEditContactVisible = true;
            CommonGui.getInstance().putToDebugLog("EVENT, addeditcontact resumed", 5);
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact onResume", sourceError);
        }
    }

    /**
     * Marks the screen as not visible once it is stopped.
     */
    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
            PhoneService.addEditContactVisible = false;
            CommonGui.getInstance().putToDebugLog("EVENT, addeditcontact stopped", 5);
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(2, "addeditcontact onStop", sourceError);
        }
    }

    //called when memory is low
    @Override
    public void onTrimMemory(int level)
    {
        // Passes the memory level to PhoneService together with this screen's tag, but only when a
        // service instance exists.
        super.onTrimMemory(level);

        if(PhoneService.instance != null)
            PhoneService.instance.handleTrimMemory(level, "addeditcontact");
    }

    /**
     * Called every time, when user interact with UI (for example scrolls).
     */
    @Override
    public void onUserInteraction()
    {
        // Records the time of the latest touch or key on this screen in
        // PhoneService.lastUserInteraction, using PhoneCore.now().
        try
        {
            PhoneService.lastUserInteraction = PhoneCore.now();
        }
        catch(Throwable sourceError)
        {
            CommonGui.getInstance().log(3, "addeditcontact onUserInteraction", sourceError);
        }
    }
}
