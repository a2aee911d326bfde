/*
 * Runs a phone application that keeps a numeric password, captures camera photos, downloads images
 * over HTTP, stores them in a record store and shows them as a list, a single view or a timed
 * slideshow, with video capture as a further screen. Most screens are built lazily by a getter
 * that caches them in a public field, and commandAction routes each command by comparing the
 * current displayable and command with those fields. Photos and downloads pass through the shared
 * imageData and imageName fields before saveImage writes them. Background threads for download,
 * slideshow and recording stop when the UI clears the downloading, slideshowRunning or recording
 * flag. Two record stores gate features: the password store, whose presence means a password is
 * set, and an upgrade store whose first record limits how many images can be saved until a code is
 * entered.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Acts both as the MIDlet and as the one CommandListener registered on every cached screen, so all
 * navigation passes through commandAction.
 */
public class Main extends MIDlet implements CommandListener {
    /**
     * Camera player opened by startCamera or startVideo; stopPlayer closes it and resets this
     * field, videoControl and recordControl to null.
     */
    public Player player = null;
    /**
     * Video control of the current player, used by capturePhoto for snapshots; null when no player
     * is open or the player offers none.
     */
    public VideoControl videoControl = null;

    /**
     * Shared byte buffer holding a camera snapshot, downloaded bytes, a record's image during
     * viewing or slideshow, or recorded video. saveImage writes it out and then clears it, so it
     * must be set again before each save.
     */
    public byte[] imageData = null;
    /**
     * Name stored with the next saved image, taken from nameField for photos or from the URL's
     * last path segment for downloads; loadImageList and the viewers overwrite it while reading
     * records.
     */
    public String imageName = null;
    /**
     * Address read by the download thread; commandAction sets it from urlField just before
     * startDownload.
     */
    public String url = null;
    /**
     * Set by startDownload and cleared by the Back command or when the thread ends; the read loop
     * checks it after each byte, so clearing it stops the transfer early.
     */
    public boolean downloading = false;
    /**
     * Record id of the image last read by showSelectedImage or the slideshow; deleteImage deletes
     * exactly this id, so showSelectedImage must have chosen the image first.
     */
    public int recordId = 0;
    /**
     * Cleared by the Stop command; the slideshow thread checks it before each image.
     */
    public boolean slideshowRunning = false;
    
    /**
     * Recording control from startVideo; null when the capture player offers none, which makes
     * startRecording throw.
     */
    public RecordControl recordControl = null;
    /**
     * Receives the recorded stream between startRecording and the recording thread's commit.
     */
    public ByteArrayOutputStream videoData = null;
    /**
     * Polled once a second by the recording thread; the Stop command or the 30-second limit clears
     * it to end recording.
     */
    public boolean recording = false;

    /**
     * Each field below is filled on the first call of its same-named getter and reused afterwards;
     * commandAction tells screens and commands apart by reference against these fields.
     */
    public CameraCanvas cameraCanvas;
    public List mainMenu;
    public List imagesMenu;
    public Command cmdBackImages;
    public Form photoForm;
    public Command cmdBackPhoto;
    public Command cmdCamera;
    public Alert cameraErrorAlert;
    public Command cmdBackCameraError;
    public Form saveForm;
    public TextField nameField;
    public Command cmdSave;
    public Command cmdBackSave;
    public Alert photoErrorAlert;
    public Command cmdBackPhotoError;
    public Alert photoSaveErrorAlert;
    public Command cmdBackPhotoSaveError;
    public Alert photoSavedAlert;
    public Command cmdOkPhotoSaved;
    public Form urlForm;
    public TextField urlField;
    public Command cmdDownload;
    public Command cmdBackUrl;
    public Form downloadForm;
    public Gauge downloadGauge;
    public StringItem downloadStatus;
    public Command cmdBackDownload;
    public Command cmdOkDownload;
    public Alert downloadErrorAlert;
    public Command cmdOkDownloadError;
    public Form viewForm;
    public ImageItem viewImageItem;
    public Command cmdBackView;
    public Command cmdSaveView;
    public Alert formatErrorAlert;
    public Command cmdOkFormat;
    public Alert viewSaveErrorAlert;
    public Command cmdOkViewSaveError;
    public Alert viewSavedAlert;
    public Command cmdOkViewSaved;
    public List viewList;
    public Command cmdBackViewList;
    public Alert noImagesAlert;
    public Command cmdOkNoImages;
    public Form imageForm;
    public Alert loadErrorAlert;
    public Command cmdOkLoadError;
    public Command cmdBackImageForm;
    public Command cmdDelete;
    public ImageItem imageItem;
    public StringItem memoryItem;
    public Alert deleteErrorAlert;
    public Command cmdOkDeleteError;
    public Alert deletedAlert;
    public Command cmdOkDeleted;
    public Form previewForm;
    public ImageItem previewItem;
    public Command cmdStopPreview;
    public List videoMenu;
    public Command cmdBackVideoMenu;
    public Form videoForm;
    public Alert videoCameraErrorAlert;
    public Command cmdOkCameraError;
    public Command cmdBackVideo;
    public Command cmdStartRecord;
    public Command cmdStopRecord;
    public Alert recordErrorAlert;
    public Command cmdOkRecordError;
    public Alert noticeAlert;
    public Command noticeCommand;
    public Form videoNameForm;
    public TextField videoNameField;
    public Command cmdOkVideoName;
    public Command cmdBackVideoName;
    public Command cmdExit;
    public List passwordMenu;
    public Command cmdBackPassword;
    public Form newPasswordForm;
    public Command cmdSaveNewPassword;
    public Command cmdBackNewPassword;
    public TextField newPasswordField;
    public Form oldPasswordForm;
    public Command cmdNextOldPassword;
    public Command cmdBackOldPassword;
    public TextField oldPasswordField;
    public Form changePasswordForm;
    public Command cmdSaveChangedPassword;
    public Command cmdBackChangePassword;
    public TextField changedPasswordField;
    public Form deletePasswordForm;
    public Command cmdDeletePassword;
    public Command cmdBackDeletePassword;
    public TextField deletePasswordField;
    public Form unlockForm;
    public Command cmdUnlock;
    public Command cmdBackUnlock;
    public TextField unlockField;
    public Form codeForm;
    public Command cmdUnlockCode;
    public Command cmdBackCode;
    public TextField codeField;
    public Form helpForm;
    public Command cmdOkHelp;
    public StringItem helpText;

    /**
     * Builds the main menu on its first call and makes it the current screen.
     */
    private void showMainMenu() {
        Display.getDisplay(this).setCurrent(mainMenu());
    }

    /**
     * Dispatches first on which cached screen raised the command, then on the command itself:
     * alerts lead back to a related screen, forms run the action methods, and lists switch on the
     * selected index. Actions that can throw are wrapped here so each failure ends on its matching
     * error alert and returns before the success screen is set.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Each alert carries one custom command and has this listener, so the listener, not the
        // platform, chooses the screen that follows; each branch just names that screen.
        if (displayable == cameraErrorAlert) {
            if (command == cmdBackCameraError) {
                Display.getDisplay(this).setCurrent(imagesMenu());
            }
        } else if (displayable == loadErrorAlert) {
            if (command == cmdOkLoadError) {
                Display.getDisplay(this).setCurrent(viewList());
            }
        } else if (displayable == deleteErrorAlert) {
            if (command == cmdOkDeleteError) {
                Display.getDisplay(this).setCurrent(imageForm());
            }
        } else if (displayable == deletedAlert) {
            if (command == cmdOkDeleted) {
                Display.getDisplay(this).setCurrent(viewList());
            }
        } else if (displayable == videoCameraErrorAlert) {
            if (command == cmdOkCameraError) {
                Display.getDisplay(this).setCurrent(videoMenu());
            }
        } else if (displayable == recordErrorAlert) {
            if (command == cmdOkRecordError) {
                Display.getDisplay(this).setCurrent(videoMenu());
            }
        } else if (displayable == noticeAlert) {
            if (command == noticeCommand) {
                Display.getDisplay(this).setCurrent(mainMenu());
            }
        } else if (displayable == photoErrorAlert) {
            if (command == cmdBackPhotoError) {
                Display.getDisplay(this).setCurrent(photoForm());
            }
        } else if (displayable == photoSaveErrorAlert) {
            if (command == cmdBackPhotoSaveError) {
                Display.getDisplay(this).setCurrent(saveForm());
            }
        } else if (displayable == photoSavedAlert) {
            if (command == cmdOkPhotoSaved) {
                // After a saved photo the camera canvas returns so another shot can be taken; the
                // saveForm given as next screen when the alert was shown is not used, since this
                // listener decides.
                Display.getDisplay(this).setCurrent(cameraCanvas());
            }
        } else if (displayable == downloadErrorAlert) {
            if (command == cmdOkDownloadError) {
                Display.getDisplay(this).setCurrent(urlForm());
            }
        } else if (displayable == formatErrorAlert) {
            if (command == cmdOkFormat) {
                Display.getDisplay(this).setCurrent(urlForm());
            }
        } else if (displayable == viewSaveErrorAlert) {
            if (command == cmdOkViewSaveError) {
                Display.getDisplay(this).setCurrent(viewForm());
            }
        } else if (displayable == viewSavedAlert) {
            if (command == cmdOkViewSaved) {
                Display.getDisplay(this).setCurrent(imagesMenu());
            }
        } else if (displayable == noImagesAlert) {
            if (command == cmdOkNoImages) {
                Display.getDisplay(this).setCurrent(imagesMenu());
            }
        } else if (displayable == photoForm) {
            if (command == cmdBackPhoto) {
                // Closes the camera player before leaving so the capture device is released.
                stopPlayer();
                Display.getDisplay(this).setCurrent(imagesMenu());
            } else if (command == cmdCamera) {
                try {
                    // capturePhoto needs the videoControl set by startCamera; if it is null the
                    // access throws and the photo error alert is shown instead of the save form.
                    capturePhoto();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Display.getDisplay(this).setCurrent(photoErrorAlert());
                    return;
                }
                Display.getDisplay(this).setCurrent(saveForm());
            }
        } else if (displayable == saveForm) {
            if (command == cmdBackSave) {
                // Clears the typed name so the next visit to the save form starts empty.
                nameField().setString("");
                Display.getDisplay(this).setCurrent(photoForm());
            } else if (command == cmdSave) {
                // Only an empty name is rejected and the form stays; existing names are not looked
                // up, so two images may share a name.
                if (nameField().getString().equals("")) {
                    return;
                }
                imageName = nameField().getString();
                try {
                    saveImage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // saveImage throws with exactly this message when the free limit is reached;
                    // that case shows a purchase notice leading to the main menu, while any other
                    // failure uses photoSaveErrorAlert.
                    if ("No actualizado".equals(ex.getMessage())) {
                        Alert alert = new Alert("INFO",
                                "Para guardar m\u00e1s im\u00e1genes debe comprar el c\u00f3digo. Por favor, lea la ayuda para m\u00e1s detalles.",
                                null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(this).setCurrent(alert, mainMenu());
                        return;
                    }
                    Display.getDisplay(this).setCurrent(photoSaveErrorAlert());
                    return;
                }
                // The alert appears over saveForm; when OK is pressed the listener moves on to the
                // camera canvas.
                Display.getDisplay(this).setCurrent(photoSavedAlert(), saveForm());
            }
        } else if (displayable == urlForm) {
            if (command == cmdBackUrl) {
                Display.getDisplay(this).setCurrent(imagesMenu());
            } else if (command == cmdDownload) {
                if (urlField().getString().equals("")) {
                    return;
                }
                url = urlField().getString();
                // The progress form is shown before the thread starts so its status text and gauge
                // updates are visible; startDownload also removes the OK command until the
                // transfer ends.
                Display.getDisplay(this).setCurrent(downloadForm());
                startDownload();
            }
        } else if (displayable == downloadForm) {
            if (command == cmdBackDownload) {
                // Clearing the flag makes the download thread's read loop stop at the next byte;
                // that thread still finishes and adds OK back.
                downloading = false;
                Display.getDisplay(this).setCurrent(urlForm());
            } else if (command == cmdOkDownload) {
                // Decodes whatever the download left in imageData; any exception, including one
                // from a null buffer or bytes the platform cannot decode, switches to
                // formatErrorAlert.
                Display.getDisplay(this).setCurrent(viewForm());
                viewImageItem().setLabel(imageName);
                try {
                    viewImageItem().setImage(Image.createImage(imageData, 0, imageData.length));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Display.getDisplay(this).setCurrent(formatErrorAlert());
                }
            }
        } else if (displayable == viewForm) {
            if (command == cmdBackView) {
                Display.getDisplay(this).setCurrent(urlForm());
            } else if (command == cmdSaveView) {
                try {
                    // Saves the downloaded bytes under the name taken from the URL; here a reached
                    // free limit is not told apart and shows the generic save error.
                    saveImage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Display.getDisplay(this).setCurrent(viewSaveErrorAlert());
                    return;
                }
                Display.getDisplay(this).setCurrent(viewSavedAlert(), viewForm());
            }
        } else if (displayable == imageForm) {
            if (command == cmdBackImageForm) {
                Display.getDisplay(this).setCurrent(viewList());
            } else if (command == cmdDelete) {
                try {
                    // deleteImage removes the record whose id showSelectedImage left in recordId
                    // and then reloads the list.
                    deleteImage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Display.getDisplay(this).setCurrent(deleteErrorAlert());
                    return;
                }
                Display.getDisplay(this).setCurrent(deletedAlert(), imageForm());
            }
        } else if (displayable == previewForm) {
            if (command == cmdStopPreview) {
                // Only the flag is cleared here; the slideshow thread notices it after its current
                // five-second pause, then clears the preview and shows imagesMenu itself.
                slideshowRunning = false;
                Display.getDisplay(this).setCurrent(imagesMenu());
            }
        } else if (displayable == videoForm) {
            if (command == cmdBackVideo) {
                stopPlayer();
                Display.getDisplay(this).setCurrent(videoMenu());
            } else if (command == cmdStartRecord) {
                try {
                    // On failure the player is closed too, so the video form has to be reopened
                    // through the video menu.
                    startRecording();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    stopPlayer();
                    Display.getDisplay(this).setCurrent(recordErrorAlert());
                }
            } else if (command == cmdStopRecord) {
                // The recording thread sees the cleared flag within about a second, then stops,
                // commits and moves to the name form.
                recording = false;
            }
        } else if (displayable == videoNameForm) {
            if (command == cmdBackVideoName) {
                Display.getDisplay(this).setCurrent(videoForm());
            }
        } else if (displayable == mainMenu) {
            if (command == cmdExit) {
                // Clears the screen and releases the camera through destroyApp before telling the
                // platform the application has ended.
                Display.getDisplay(this).setCurrent(null);
                destroyApp(true);
                notifyDestroyed();
            } else if (command == List.SELECT_COMMAND) {
                // Index order follows the entries appended in mainMenu: 0 images, 1 password, 2
                // code, 3 help.
                switch (mainMenu().getSelectedIndex()) {
                    case 0:
                        // Goes through openImages, which asks for the password only when one has
                        // been set.
                        openImages();
                        break;
                    case 1:
                        Display.getDisplay(this).setCurrent(passwordMenu());
                        break;
                    case 2:
                        Display.getDisplay(this).setCurrent(codeForm());
                        break;
                    case 3:
                        Display.getDisplay(this).setCurrent(helpForm());
                        break;
                    default:
                        break;
                }
            }
        } else if (displayable == imagesMenu) {
            if (command == cmdBackImages) {
                Display.getDisplay(this).setCurrent(mainMenu());
            } else if (command == List.SELECT_COMMAND) {
                switch (imagesMenu().getSelectedIndex()) {
                    case 0: {
                        Display.getDisplay(this).setCurrent(urlForm());
                        // The URL form's memory line shows Runtime.totalMemory(), the current heap
                        // size in bytes.
                        long totalMemory = Runtime.getRuntime().totalMemory();
                        memoryItem().setText("Memoria disponible:" + String.valueOf(totalMemory) + " bytes");
                        break;
                    }
                    case 1:
                        try {
                            // startCamera switches to the camera canvas itself on success; on
                            // failure the half-opened player is closed before the error alert.
                            startCamera();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            stopPlayer();
                            Display.getDisplay(this).setCurrent(cameraErrorAlert());
                            return;
                        }
                        break;
                    case 2:
                        // Dropping the cached list makes viewList() build an empty one, so names
                        // are not appended a second time on repeated visits.
                        viewList = null;
                        Display.getDisplay(this).setCurrent(viewList());
                        try {
                            // If the image store does not exist yet, opening it throws and
                            // noImagesAlert replaces the empty list; an existing but empty store
                            // just leaves the list empty.
                            loadImageList();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Display.getDisplay(this).setCurrent(noImagesAlert());
                        }
                        break;
                    case 3:
                        // The thread is started first and loads the first image while previewForm
                        // is being shown.
                        startSlideshow();
                        Display.getDisplay(this).setCurrent(previewForm());
                        break;
                    default:
                        break;
                }
            }
        } else if (displayable == viewList) {
            if (command == cmdBackViewList) {
                Display.getDisplay(this).setCurrent(imagesMenu());
            } else if (command == List.SELECT_COMMAND) {
                try {
                    // On success imageItem holds the chosen image and recordId its record; a
                    // decode or store failure shows loadErrorAlert instead of imageForm.
                    showSelectedImage();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Display.getDisplay(this).setCurrent(loadErrorAlert());
                    return;
                }
                Display.getDisplay(this).setCurrent(imageForm());
            }
        } else if (displayable == videoMenu) {
            if (command == cmdBackVideoMenu) {
                Display.getDisplay(this).setCurrent(mainMenu());
            } else if (command == List.SELECT_COMMAND) {
                switch (videoMenu().getSelectedIndex()) {
                    case 0:
                        try {
                            startVideo();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            stopPlayer();
                            Display.getDisplay(this).setCurrent(videoCameraErrorAlert());
                            return;
                        }
                        Display.getDisplay(this).setCurrent(videoForm());
                        // videoForm is built with both record commands attached; Stop is removed
                        // here so only Start is offered until recording begins.
                        videoForm().removeCommand(cmdStopRecord());
                        break;
                    default:
                        break;
                }
            }
        } else if (displayable == passwordMenu) {
            if (command == cmdBackPassword) {
                Display.getDisplay(this).setCurrent(mainMenu());
            } else if (command == List.SELECT_COMMAND) {
                switch (passwordMenu().getSelectedIndex()) {
                    case 0:
                        // Index order follows passwordMenu: 0 new, 1 modify, 2 delete.
                        newPassword();
                        break;
                    case 1:
                        modifyPassword();
                        break;
                    case 2:
                        deletePassword();
                        break;
                    default:
                        break;
                }
            }
        } else if (displayable == newPasswordForm) {
            if (command == cmdBackNewPassword) {
                newPasswordField().setString("");
                Display.getDisplay(this).setCurrent(passwordMenu());
            } else if (command == cmdSaveNewPassword) {
                saveNewPassword();
            }
        } else if (displayable == oldPasswordForm) {
            if (command == cmdBackOldPassword) {
                oldPasswordField().setString("");
                Display.getDisplay(this).setCurrent(passwordMenu());
            } else if (command == cmdNextOldPassword) {
                checkOldPassword();
            }
        } else if (displayable == changePasswordForm) {
            if (command == cmdBackChangePassword) {
                changedPasswordField().setString("");
                // Back returns to the old-password check, whose field was cleared after the match,
                // so the old password has to be typed again.
                Display.getDisplay(this).setCurrent(oldPasswordForm());
            } else if (command == cmdSaveChangedPassword) {
                saveChangedPassword();
            }
        } else if (displayable == deletePasswordForm) {
            if (command == cmdBackDeletePassword) {
                deletePasswordField().setString("");
                Display.getDisplay(this).setCurrent(passwordMenu());
            } else if (command == cmdDeletePassword) {
                confirmDeletePassword();
            }
        } else if (displayable == unlockForm) {
            if (command == cmdBackUnlock) {
                unlockField().setString("");
                Display.getDisplay(this).setCurrent(mainMenu());
            } else if (command == cmdUnlock) {
                unlock();
            }
        } else if (displayable == codeForm) {
            if (command == cmdBackCode) {
                codeField().setString("");
                Display.getDisplay(this).setCurrent(mainMenu());
            } else if (command == cmdUnlockCode) {
                checkCode();
            }
        } else if (displayable == helpForm && command == cmdOkHelp) {
            Display.getDisplay(this).setCurrent(mainMenu());
        }
    }

    /**
     * Entries are appended in the order commandAction's index switch expects; each append returns
     * the new index, which is used straight away to set that entry's font.
     */
    private List mainMenu() {
        if (mainMenu == null) {
            mainMenu = new List("iLock", List.IMPLICIT);
            mainMenu.setFont(mainMenu.append("Im\u00e1genes", null), Ui.menuFont);
            mainMenu.setFont(mainMenu.append("Contrase\u00f1a", null), Ui.menuFont);
            mainMenu.setFont(mainMenu.append("Introduce el c\u00f3digo", null), Ui.menuFont);
            mainMenu.setFont(mainMenu.append("Ayuda", null), Ui.menuFont);
            // cmdExit is a BACK-type command, so the platform may place it on the device's back
            // key.
            mainMenu.addCommand(cmdExit());
            mainMenu.setCommandListener(this);
        }
        return mainMenu;
    }

    private List imagesMenu() {
        if (imagesMenu == null) {
            // Entry order matters: commandAction maps indexes 0 to 3 to URL entry, camera, stored
            // images and slideshow.
            imagesMenu = new List("Im\u00e1genes", List.IMPLICIT);
            imagesMenu.append("Introduce URL", null);
            imagesMenu.append("C\u00e1mara", null);
            imagesMenu.append("Ver", null);
            imagesMenu.append("Presentar im\u00e1genes", null);
            imagesMenu.addCommand(cmdBackImages());
            imagesMenu.setCommandListener(this);
        }
        return imagesMenu;
    }

    private Command cmdBackImages() {
        if (cmdBackImages == null) {
            cmdBackImages = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackImages;
    }

    private Form photoForm() {
        if (photoForm == null) {
            // Starts with no items; startCamera drops and rebuilds it empty, and the live video is
            // drawn on the camera canvas rather than on this form.
            photoForm = new Form("Hacer foto", new Item[0]);
            photoForm.addCommand(cmdBackPhoto());
            photoForm.addCommand(cmdCamera());
            photoForm.setCommandListener(this);
        }
        return photoForm;
    }

    private Command cmdBackPhoto() {
        if (cmdBackPhoto == null) {
            cmdBackPhoto = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackPhoto;
    }

    private Command cmdCamera() {
        if (cmdCamera == null) {
            cmdCamera = new Command("C\u00e1mara", Command.OK, 1);
        }
        return cmdCamera;
    }

    private Alert cameraErrorAlert() {
        if (cameraErrorAlert == null) {
            cameraErrorAlert = new Alert("Error", "\u00a1Error al iniciar la c\u00e1mara, int\u00e9ntelo de nuevo!", null,
                    AlertType.INFO);
            cameraErrorAlert.addCommand(cmdBackCameraError());
            cameraErrorAlert.setCommandListener(this);
            cameraErrorAlert.setTimeout(Alert.FOREVER);
        }
        return cameraErrorAlert;
    }

    private Command cmdBackCameraError() {
        if (cmdBackCameraError == null) {
            cmdBackCameraError = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackCameraError;
    }

    private Form saveForm() {
        if (saveForm == null) {
            // The form holds only the name field; its empty title leaves the field as the sole
            // content.
            saveForm = new Form("", new Item[]{nameField()});
            saveForm.addCommand(cmdSave());
            saveForm.addCommand(cmdBackSave());
            saveForm.setCommandListener(this);
        }
        return saveForm;
    }

    private TextField nameField() {
        if (nameField == null) {
            // Accepts up to 120 characters of any kind; saveImage stores the text with writeUTF,
            // whose length prefix also caps the encoded name at 65535 bytes.
            nameField = new TextField("Nombre:", null, 120, TextField.ANY);
        }
        return nameField;
    }

    private Command cmdSave() {
        if (cmdSave == null) {
            cmdSave = new Command("Guardar", Command.OK, 1);
        }
        return cmdSave;
    }

    private Command cmdBackSave() {
        if (cmdBackSave == null) {
            cmdBackSave = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackSave;
    }

    private Alert photoErrorAlert() {
        if (photoErrorAlert == null) {
            photoErrorAlert = new Alert("Error", "\u00a1Error al hacer la foto, vuelve a intentarlo!", null, AlertType.INFO);
            photoErrorAlert.addCommand(cmdBackPhotoError());
            photoErrorAlert.setCommandListener(this);
            photoErrorAlert.setTimeout(Alert.FOREVER);
        }
        return photoErrorAlert;
    }

    private Command cmdBackPhotoError() {
        if (cmdBackPhotoError == null) {
            cmdBackPhotoError = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackPhotoError;
    }

    private Alert photoSaveErrorAlert() {
        if (photoSaveErrorAlert == null) {
            photoSaveErrorAlert = new Alert("Error", "\u00a1Error al guardar! Vuelve a intentarlo.", null, AlertType.INFO);
            photoSaveErrorAlert.addCommand(cmdBackPhotoSaveError());
            photoSaveErrorAlert.setCommandListener(this);
            photoSaveErrorAlert.setTimeout(Alert.FOREVER);
        }
        return photoSaveErrorAlert;
    }

    private Command cmdBackPhotoSaveError() {
        if (cmdBackPhotoSaveError == null) {
            cmdBackPhotoSaveError = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackPhotoSaveError;
    }

    private Alert photoSavedAlert() {
        if (photoSavedAlert == null) {
            photoSavedAlert = new Alert("Info", "Im\u00e1gen guardada.", null, AlertType.INFO);
            photoSavedAlert.addCommand(cmdOkPhotoSaved());
            photoSavedAlert.setCommandListener(this);
            photoSavedAlert.setTimeout(Alert.FOREVER);
        }
        return photoSavedAlert;
    }

    private Command cmdOkPhotoSaved() {
        if (cmdOkPhotoSaved == null) {
            cmdOkPhotoSaved = new Command("Ok", Command.OK, 1);
        }
        return cmdOkPhotoSaved;
    }

    private Form urlForm() {
        if (urlForm == null) {
            // The URL field and the memory line share one form; memoryItem is refreshed each time
            // the URL entry is chosen in imagesMenu.
            urlForm = new Form(null, new Item[]{urlField(), memoryItem()});
            urlForm.addCommand(cmdDownload());
            urlForm.addCommand(cmdBackUrl());
            urlForm.setCommandListener(this);
        }
        return urlForm;
    }

    private TextField urlField() {
        if (urlField == null) {
            urlField = new TextField("Introduce URL", "http://", 120, TextField.ANY);
        }
        return urlField;
    }

    private Command cmdDownload() {
        if (cmdDownload == null) {
            cmdDownload = new Command("Descargar", Command.OK, 1);
        }
        return cmdDownload;
    }

    private Command cmdBackUrl() {
        if (cmdBackUrl == null) {
            cmdBackUrl = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackUrl;
    }

    private Form downloadForm() {
        if (downloadForm == null) {
            downloadForm = new Form(null, new Item[]{downloadGauge(), downloadStatus()});
            downloadForm.addCommand(cmdBackDownload());
            downloadForm.addCommand(cmdOkDownload());
            downloadForm.setCommandListener(this);
        }
        return downloadForm;
    }

    private Gauge downloadGauge() {
        if (downloadGauge == null) {
            // Non-interactive gauge with a provisional maximum of 100 and value 1; the download
            // thread replaces the maximum with the reported content length when that is positive.
            downloadGauge = new Gauge("\n", false, 100, 1);
        }
        return downloadGauge;
    }

    private StringItem downloadStatus() {
        if (downloadStatus == null) {
            downloadStatus = new StringItem("\n", "Descargando, espera...");
        }
        return downloadStatus;
    }

    private Command cmdBackDownload() {
        if (cmdBackDownload == null) {
            cmdBackDownload = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackDownload;
    }

    private Command cmdOkDownload() {
        if (cmdOkDownload == null) {
            cmdOkDownload = new Command("Ok", Command.OK, 1);
        }
        return cmdOkDownload;
    }

    private Alert downloadErrorAlert() {
        if (downloadErrorAlert == null) {
            downloadErrorAlert = new Alert(null,
                    "\u00a1Error durante la descargar! URL inv\u00e1lido formato de im\u00e1gen desconocido.", null,
                    AlertType.INFO);
            downloadErrorAlert.addCommand(cmdOkDownloadError());
            downloadErrorAlert.setCommandListener(this);
            downloadErrorAlert.setTimeout(Alert.FOREVER);
        }
        return downloadErrorAlert;
    }

    private Command cmdOkDownloadError() {
        if (cmdOkDownloadError == null) {
            cmdOkDownloadError = new Command("Ok", Command.OK, 1);
        }
        return cmdOkDownloadError;
    }

    private Form viewForm() {
        if (viewForm == null) {
            viewForm = new Form("", new Item[]{viewImageItem()});
            viewForm.addCommand(cmdBackView());
            viewForm.addCommand(cmdSaveView());
            viewForm.setCommandListener(this);
        }
        return viewForm;
    }

    private ImageItem viewImageItem() {
        if (viewImageItem == null) {
            // Label and image are set each time OK is pressed after a download, from imageName and
            // imageData.
            viewImageItem = new ImageItem("", null, ImageItem.LAYOUT_DEFAULT, null);
        }
        return viewImageItem;
    }

    private Command cmdBackView() {
        if (cmdBackView == null) {
            cmdBackView = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackView;
    }

    private Command cmdSaveView() {
        if (cmdSaveView == null) {
            cmdSaveView = new Command("Guardar", Command.OK, 1);
        }
        return cmdSaveView;
    }

    private Alert formatErrorAlert() {
        if (formatErrorAlert == null) {
            formatErrorAlert = new Alert("Error", "Formato de im\u00e1gen desconocido o no soportado.", null, AlertType.INFO);
            formatErrorAlert.addCommand(cmdOkFormat());
            formatErrorAlert.setCommandListener(this);
            formatErrorAlert.setTimeout(Alert.FOREVER);
        }
        return formatErrorAlert;
    }

    private Command cmdOkFormat() {
        if (cmdOkFormat == null) {
            cmdOkFormat = new Command("Ok", Command.OK, 1);
        }
        return cmdOkFormat;
    }

    private Alert viewSaveErrorAlert() {
        if (viewSaveErrorAlert == null) {
            viewSaveErrorAlert = new Alert("Error", "!Error al guardar! Int\u00e9ntelo de nuevo.", null, AlertType.INFO);
            viewSaveErrorAlert.addCommand(cmdOkViewSaveError());
            viewSaveErrorAlert.setCommandListener(this);
            viewSaveErrorAlert.setTimeout(Alert.FOREVER);
        }
        return viewSaveErrorAlert;
    }

    private Command cmdOkViewSaveError() {
        if (cmdOkViewSaveError == null) {
            cmdOkViewSaveError = new Command("Ok", Command.OK, 1);
        }
        return cmdOkViewSaveError;
    }

    private Alert viewSavedAlert() {
        if (viewSavedAlert == null) {
            viewSavedAlert = new Alert("Info", "Im\u00e1gen guardada.", null, AlertType.INFO);
            viewSavedAlert.addCommand(cmdOkViewSaved());
            viewSavedAlert.setCommandListener(this);
            viewSavedAlert.setTimeout(Alert.FOREVER);
        }
        return viewSavedAlert;
    }

    private Command cmdOkViewSaved() {
        if (cmdOkViewSaved == null) {
            cmdOkViewSaved = new Command("Ok", Command.OK, 1);
        }
        return cmdOkViewSaved;
    }

    private List viewList() {
        if (viewList == null) {
            // Built empty; loadImageList appends one name per stored record, in name order.
            viewList = new List("Ver", List.IMPLICIT, new String[0], new Image[0]);
            viewList.addCommand(cmdBackViewList());
            viewList.setCommandListener(this);
        }
        return viewList;
    }

    private Command cmdBackViewList() {
        if (cmdBackViewList == null) {
            cmdBackViewList = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackViewList;
    }

    private Alert noImagesAlert() {
        if (noImagesAlert == null) {
            noImagesAlert = new Alert("Error", "No hay im\u00e1genes que se encuentran en la base de datos", null, AlertType.INFO);
            noImagesAlert.addCommand(cmdOkNoImages());
            noImagesAlert.setCommandListener(this);
            noImagesAlert.setTimeout(Alert.FOREVER);
        }
        return noImagesAlert;
    }

    private Command cmdOkNoImages() {
        if (cmdOkNoImages == null) {
            cmdOkNoImages = new Command("Ok", Command.OK, 1);
        }
        return cmdOkNoImages;
    }

    private Form imageForm() {
        if (imageForm == null) {
            // Holds the single image picked in viewList; showSelectedImage fills imageItem before
            // this form is shown.
            imageForm = new Form(null, new Item[]{imageItem()});
            imageForm.addCommand(cmdBackImageForm());
            imageForm.addCommand(cmdDelete());
            imageForm.setCommandListener(this);
        }
        return imageForm;
    }

    private Alert loadErrorAlert() {
        if (loadErrorAlert == null) {
            loadErrorAlert = new Alert("Error", "\u00a1Error al cargar la im\u00e1gen, int\u00e9ntelo de nuevo!", null,
                    AlertType.INFO);
            loadErrorAlert.addCommand(cmdOkLoadError());
            loadErrorAlert.setCommandListener(this);
            loadErrorAlert.setTimeout(Alert.FOREVER);
        }
        return loadErrorAlert;
    }

    private Command cmdOkLoadError() {
        if (cmdOkLoadError == null) {
            cmdOkLoadError = new Command("Ok", Command.OK, 1);
        }
        return cmdOkLoadError;
    }

    private Command cmdBackImageForm() {
        if (cmdBackImageForm == null) {
            cmdBackImageForm = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackImageForm;
    }

    private Command cmdDelete() {
        if (cmdDelete == null) {
            cmdDelete = new Command("Borrar", Command.OK, 1);
        }
        return cmdDelete;
    }

    private ImageItem imageItem() {
        if (imageItem == null) {
            imageItem = new ImageItem("", null, ImageItem.LAYOUT_CENTER, null);
        }
        return imageItem;
    }

    private StringItem memoryItem() {
        if (memoryItem == null) {
            memoryItem = new StringItem("", "Memoria disponible:");
        }
        return memoryItem;
    }

    private Alert deleteErrorAlert() {
        if (deleteErrorAlert == null) {
            deleteErrorAlert = new Alert(null, "\u00a1Error al borrar la im\u00e1gen, int\u00e9ntelo de nuevo!", null,
                    AlertType.INFO);
            deleteErrorAlert.addCommand(cmdOkDeleteError());
            deleteErrorAlert.setCommandListener(this);
            deleteErrorAlert.setTimeout(Alert.FOREVER);
        }
        return deleteErrorAlert;
    }

    private Command cmdOkDeleteError() {
        if (cmdOkDeleteError == null) {
            cmdOkDeleteError = new Command("Ok", Command.OK, 1);
        }
        return cmdOkDeleteError;
    }

    private Alert deletedAlert() {
        if (deletedAlert == null) {
            deletedAlert = new Alert("INFO", "Im\u00e1gen borrada.", null, AlertType.INFO);
            deletedAlert.addCommand(cmdOkDeleted());
            deletedAlert.setCommandListener(this);
            deletedAlert.setTimeout(Alert.FOREVER);
        }
        return deletedAlert;
    }

    private Command cmdOkDeleted() {
        if (cmdOkDeleted == null) {
            cmdOkDeleted = new Command("Ok", Command.OK, 1);
        }
        return cmdOkDeleted;
    }

    private Form previewForm() {
        if (previewForm == null) {
            // Shows one image at a time; the slideshow thread replaces previewItem's image and
            // label, and clears both when it ends.
            previewForm = new Form(null, new Item[]{previewItem()});
            previewForm.addCommand(cmdStopPreview());
            previewForm.setCommandListener(this);
        }
        return previewForm;
    }

    private ImageItem previewItem() {
        if (previewItem == null) {
            previewItem = new ImageItem("", null, ImageItem.LAYOUT_CENTER, null);
        }
        return previewItem;
    }

    private Command cmdStopPreview() {
        if (cmdStopPreview == null) {
            cmdStopPreview = new Command("Parar", Command.OK, 1);
        }
        return cmdStopPreview;
    }

    private List videoMenu() {
        if (videoMenu == null) {
            // Offers two entries; commandAction acts only on index 0, the camera, and does nothing
            // for the others.
            videoMenu = new List("V\u00eddeos", List.IMPLICIT, new String[]{"C\u00e1mara", "Ver"}, new Image[]{null, null});
            videoMenu.addCommand(cmdBackVideoMenu());
            videoMenu.setCommandListener(this);
        }
        return videoMenu;
    }

    private Command cmdBackVideoMenu() {
        if (cmdBackVideoMenu == null) {
            cmdBackVideoMenu = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackVideoMenu;
    }

    private Form videoForm() {
        if (videoForm == null) {
            // Empty until startVideo appends the video item; both record commands start attached,
            // and commandAction removes Stop after the camera opens.
            videoForm = new Form(null, new Item[0]);
            videoForm.addCommand(cmdBackVideo());
            videoForm.addCommand(cmdStartRecord());
            videoForm.addCommand(cmdStopRecord());
            videoForm.setCommandListener(this);
        }
        return videoForm;
    }

    private Alert videoCameraErrorAlert() {
        if (videoCameraErrorAlert == null) {
            videoCameraErrorAlert = new Alert("Error", "\u00a1Error al iniciar la c\u00e1mara, int\u00e9ntelo de nuevo!", null,
                    AlertType.INFO);
            videoCameraErrorAlert.addCommand(cmdOkCameraError());
            videoCameraErrorAlert.setCommandListener(this);
            videoCameraErrorAlert.setTimeout(Alert.FOREVER);
        }
        return videoCameraErrorAlert;
    }

    private Command cmdOkCameraError() {
        if (cmdOkCameraError == null) {
            cmdOkCameraError = new Command("Ok", Command.OK, 1);
        }
        return cmdOkCameraError;
    }

    private Command cmdBackVideo() {
        if (cmdBackVideo == null) {
            cmdBackVideo = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackVideo;
    }

    private Command cmdStartRecord() {
        if (cmdStartRecord == null) {
            cmdStartRecord = new Command("Empezar", Command.OK, 1);
        }
        return cmdStartRecord;
    }

    private Command cmdStopRecord() {
        if (cmdStopRecord == null) {
            cmdStopRecord = new Command("Parar", Command.OK, 1);
        }
        return cmdStopRecord;
    }

    private Alert recordErrorAlert() {
        if (recordErrorAlert == null) {
            recordErrorAlert = new Alert("Error", "\u00a1Error de registro! Int\u00e9ntelo de nuevo.", null, AlertType.INFO);
            recordErrorAlert.addCommand(cmdOkRecordError());
            recordErrorAlert.setCommandListener(this);
            recordErrorAlert.setTimeout(Alert.FOREVER);
        }
        return recordErrorAlert;
    }

    private Command cmdOkRecordError() {
        if (cmdOkRecordError == null) {
            cmdOkRecordError = new Command("Ok", Command.OK, 1);
        }
        return cmdOkRecordError;
    }

    private Form videoNameForm() {
        if (videoNameForm == null) {
            videoNameForm = new Form(null, new Item[]{videoNameField()});
            videoNameForm.addCommand(cmdOkVideoName());
            videoNameForm.addCommand(cmdBackVideoName());
            videoNameForm.setCommandListener(this);
        }
        return videoNameForm;
    }

    private TextField videoNameField() {
        if (videoNameField == null) {
            // Up to 120 characters of any kind, shown after a recording ends.
            videoNameField = new TextField("Nombre:", "", 120, TextField.ANY);
        }
        return videoNameField;
    }

    private Command cmdOkVideoName() {
        if (cmdOkVideoName == null) {
            cmdOkVideoName = new Command("Ok", Command.OK, 1);
        }
        return cmdOkVideoName;
    }

    private Command cmdBackVideoName() {
        if (cmdBackVideoName == null) {
            cmdBackVideoName = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackVideoName;
    }

    private Command cmdExit() {
        if (cmdExit == null) {
            cmdExit = new Command("Salir", Command.BACK, 1);
        }
        return cmdExit;
    }

    private List passwordMenu() {
        if (passwordMenu == null) {
            passwordMenu = new List("Contrase\u00f1a", List.IMPLICIT);
            passwordMenu.append("Nueva", null);
            passwordMenu.append("Modificar", null);
            passwordMenu.append("Borrar", null);
            passwordMenu.addCommand(cmdBackPassword());
            passwordMenu.setCommandListener(this);
        }
        return passwordMenu;
    }

    private Command cmdBackPassword() {
        if (cmdBackPassword == null) {
            cmdBackPassword = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackPassword;
    }

    private Form newPasswordForm() {
        if (newPasswordForm == null) {
            newPasswordForm = new Form(null, new Item[]{newPasswordField()});
            newPasswordForm.addCommand(cmdSaveNewPassword());
            newPasswordForm.addCommand(cmdBackNewPassword());
            newPasswordForm.setCommandListener(this);
        }
        return newPasswordForm;
    }

    private Command cmdSaveNewPassword() {
        if (cmdSaveNewPassword == null) {
            cmdSaveNewPassword = new Command("Guardar", Command.OK, 1);
        }
        return cmdSaveNewPassword;
    }

    private Command cmdBackNewPassword() {
        if (cmdBackNewPassword == null) {
            cmdBackNewPassword = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackNewPassword;
    }

    private TextField newPasswordField() {
        if (newPasswordField == null) {
            // Numeric field of at most five characters; its text is stored as the password bytes,
            // so a password is at most five digits.
            newPasswordField = new TextField("Introduce contrase\u00f1a", "", 5, TextField.NUMERIC);
        }
        return newPasswordField;
    }

    private Form oldPasswordForm() {
        if (oldPasswordForm == null) {
            oldPasswordForm = new Form(null, new Item[]{oldPasswordField()});
            oldPasswordForm.addCommand(cmdNextOldPassword());
            oldPasswordForm.addCommand(cmdBackOldPassword());
            oldPasswordForm.setCommandListener(this);
        }
        return oldPasswordForm;
    }

    private Command cmdNextOldPassword() {
        if (cmdNextOldPassword == null) {
            cmdNextOldPassword = new Command("Siguiente", Command.OK, 1);
        }
        return cmdNextOldPassword;
    }

    private Command cmdBackOldPassword() {
        if (cmdBackOldPassword == null) {
            cmdBackOldPassword = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackOldPassword;
    }

    private TextField oldPasswordField() {
        if (oldPasswordField == null) {
            // Its text must equal record 1 of the password store before changePasswordForm is
            // shown.
            oldPasswordField = new TextField("Vieja contrase\u00f1a", "", 5, TextField.NUMERIC);
        }
        return oldPasswordField;
    }

    private Form changePasswordForm() {
        if (changePasswordForm == null) {
            changePasswordForm = new Form(null, new Item[]{changedPasswordField()});
            changePasswordForm.addCommand(cmdSaveChangedPassword());
            changePasswordForm.addCommand(cmdBackChangePassword());
            changePasswordForm.setCommandListener(this);
        }
        return changePasswordForm;
    }

    private Command cmdSaveChangedPassword() {
        if (cmdSaveChangedPassword == null) {
            cmdSaveChangedPassword = new Command("Guardar", Command.OK, 1);
        }
        return cmdSaveChangedPassword;
    }

    private Command cmdBackChangePassword() {
        if (cmdBackChangePassword == null) {
            cmdBackChangePassword = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackChangePassword;
    }

    private TextField changedPasswordField() {
        if (changedPasswordField == null) {
            // Five-digit numeric entry that replaces the stored password in saveChangedPassword.
            changedPasswordField = new TextField("Nueva contrase\u00f1a", "", 5, TextField.NUMERIC);
        }
        return changedPasswordField;
    }

    private Form deletePasswordForm() {
        if (deletePasswordForm == null) {
            deletePasswordForm = new Form(null, new Item[]{deletePasswordField()});
            deletePasswordForm.addCommand(cmdDeletePassword());
            deletePasswordForm.addCommand(cmdBackDeletePassword());
            deletePasswordForm.setCommandListener(this);
        }
        return deletePasswordForm;
    }

    private Command cmdDeletePassword() {
        if (cmdDeletePassword == null) {
            cmdDeletePassword = new Command("Borrar", Command.OK, 1);
        }
        return cmdDeletePassword;
    }

    private Command cmdBackDeletePassword() {
        if (cmdBackDeletePassword == null) {
            cmdBackDeletePassword = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackDeletePassword;
    }

    private TextField deletePasswordField() {
        if (deletePasswordField == null) {
            // Must equal the stored password before confirmDeletePassword removes the password
            // store.
            deletePasswordField = new TextField("Introduce contrase\u00f1a", "", 5, TextField.NUMERIC);
        }
        return deletePasswordField;
    }

    private Form unlockForm() {
        if (unlockForm == null) {
            unlockForm = new Form(null, new Item[]{unlockField()});
            unlockForm.addCommand(cmdUnlock());
            unlockForm.addCommand(cmdBackUnlock());
            unlockForm.setCommandListener(this);
        }
        return unlockForm;
    }

    private Command cmdUnlock() {
        if (cmdUnlock == null) {
            cmdUnlock = new Command("Debloq.", Command.OK, 1);
        }
        return cmdUnlock;
    }

    private Command cmdBackUnlock() {
        if (cmdBackUnlock == null) {
            cmdBackUnlock = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackUnlock;
    }

    private TextField unlockField() {
        if (unlockField == null) {
            // Unlike the other password fields this one also masks input; at most five digits are
            // accepted.
            unlockField = new TextField("Introduce contrase\u00f1a", "", 5, TextField.NUMERIC | TextField.PASSWORD);
        }
        return unlockField;
    }

    private Form codeForm() {
        if (codeForm == null) {
            codeForm = new Form(null, new Item[]{codeField()});
            codeForm.addCommand(cmdUnlockCode());
            codeForm.addCommand(cmdBackCode());
            codeForm.setCommandListener(this);
        }
        return codeForm;
    }

    private Command cmdUnlockCode() {
        if (cmdUnlockCode == null) {
            cmdUnlockCode = new Command("Debloq.", Command.OK, 1);
        }
        return cmdUnlockCode;
    }

    private Command cmdBackCode() {
        if (cmdBackCode == null) {
            cmdBackCode = new Command("Atr\u00e1s", Command.BACK, 1);
        }
        return cmdBackCode;
    }

    private TextField codeField() {
        if (codeField == null) {
            // Five-digit numeric entry compared by checkCode against a fixed value.
            codeField = new TextField("Introduce el c\u00f3digo", "", 5, TextField.NUMERIC);
        }
        return codeField;
    }

    private Form helpForm() {
        if (helpForm == null) {
            helpForm = new Form("Ayuda", new Item[]{helpText()});
            helpForm.addCommand(cmdOkHelp());
            helpForm.setCommandListener(this);
        }
        return helpForm;
    }

    private Command cmdOkHelp() {
        if (cmdOkHelp == null) {
            // BACK-type command, so the platform may map it to the back key.
            cmdOkHelp = new Command("OK", Command.BACK, 1);
        }
        return cmdOkHelp;
    }

    private StringItem helpText() {
        if (helpText == null) {
            helpText = new StringItem("",
                    "Te recomiendo que b\u00fasques por Internet el c\u00f3digo, que la p\u00e1gina siguienta no funciona: \"http://www.getjar.com/products/3360/ilock\" Si no funciona el Internet de t\u00fa m\u00f3vil,  mire el manual del tel\u00e9fono.");
        }
        return helpText;
    }

    /**
     * Called on launch and again on every resume; it makes sure the upgrade store exists before
     * any saveImage reads its first record, then shows the main menu.
     */
    public final void startApp() {
        Ui.display = Display.getDisplay(this);
        // On first run the upgrade store does not exist yet; mark the app as not upgraded
        try {
            // Opening without create throws when the store is missing, which sends control to the
            // catch; an existing store is closed at once.
            RecordStore.openRecordStore("Mejorar", false).closeRecordStore();
        } catch (Exception e1) {
            try {
                RecordStore store = RecordStore.openRecordStore("Mejorar", true);
                // In a fresh store this becomes record 1, the id saveImage reads the status from.
                store.addRecord("No actualizado".getBytes(), 0, "No actualizado".getBytes().length);
                store.closeRecordStore();
            } catch (Exception e2) {}
            e1.printStackTrace();
        }
        showMainMenu();
    }

    public final void pauseApp() {}

    /**
     * Only releases the camera player; each method closes the record stores it opens.
     */
    public final void destroyApp(boolean unconditional) {
        stopPlayer();
    }

    /**
     * Opens the device camera, realizes it to obtain the VideoControl, and draws the live image
     * straight onto the camera canvas, which becomes the current screen. Without a VideoControl
     * the player still starts but nothing is shown and no snapshot can be taken. Exceptions
     * propagate to commandAction, which closes the player.
     */
    public final void startCamera() throws Exception {
        player = Manager.createPlayer("capture://video");
        player.realize();
        videoControl = (VideoControl) player.getControl("VideoControl");
        if (videoControl != null) {
            // Drops the cached photo form and requests garbage collection before rebuilding it
            // empty, releasing what the previous session left.
            photoForm = null;
            System.gc();
            photoForm().deleteAll();
            // USE_DIRECT_VIDEO needs a Canvas as its target, which is why the camera canvas is
            // used rather than a form.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, cameraCanvas());
            Display.getDisplay(this).setCurrent(cameraCanvas());
            // The video is made visible only after the canvas is current.
            videoControl.setVisible(true);
        }
        player.start();
    }

    public final CameraCanvas cameraCanvas() {
        if (cameraCanvas == null) {
            cameraCanvas = new CameraCanvas(this);
        }
        return cameraCanvas;
    }

    /**
     * Takes a snapshot in the platform's default image format, selected by the null type, into
     * imageData; errors are printed and rethrown so commandAction can show photoErrorAlert.
     */
    public final void capturePhoto() throws Exception {
        try {
            imageData = videoControl.getSnapshot(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Stops and closes the player, then clears all three media fields. When player is null the
     * call throws inside the try, which only prints it, so the fields are still cleared; this is
     * why callers use it after a failed start too.
     */
    public final void stopPlayer() {
        try {
            player.stop();
            player.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        player = null;
        videoControl = null;
        recordControl = null;
    }

    /**
     * Appends imageData under imageName to the image store, creating the store if needed, but
     * refuses when the upgrade status is not the upgraded value and four or more images exist.
     * With 3 records stored the check passes and a fourth is added; with 4 the exception is
     * thrown. On success it clears the name field and both shared fields, so writing again without
     * new data throws on the null name.
     */
    public final void saveImage() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Im\u00e1genes", true);
        // Opened without create: startApp makes sure this store exists, and record 1 holds the
        // status string.
        RecordStore upgradeStore = RecordStore.openRecordStore("Mejorar", false);
        // Record 1 holds the status written by startApp or checkCode, decoded with the platform's
        // default encoding.
        String status = new String(upgradeStore.getRecord(1));
        upgradeStore.closeRecordStore();
        // Without the purchased code only a few images can be stored
        if (store.getNumRecords() > 3 && !status.equals("Actualizado")) {
            throw new Exception("No actualizado");
        }
        // Record layout: name (UTF), data length (int), image bytes
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(stream);
        data.writeUTF(imageName);
        data.writeInt(imageData.length);
        data.write(imageData);
        // A name of "a" with 10 image bytes gives 3 UTF bytes (2-byte length plus 1 character), 4
        // length bytes and the 10 data bytes, 17 in total.
        byte[] bytes = stream.toByteArray();
        store.addRecord(bytes, 0, bytes.length);
        stream.reset();
        stream.close();
        store.closeRecordStore();
        // Clearing here leaves saveForm empty for the next photo.
        nameField().setString("");
        imageData = null;
        imageName = null;
    }

    /**
     * Fetches url on a new thread so the UI stays responsive, reading byte by byte into memory
     * while moving the gauge. The OK command is removed while reading and added back when the
     * thread ends, after success or failure. The thread writes imageName and imageData, which
     * commandAction reads once OK is pressed.
     */
    public final void startDownload() {
        downloadForm().removeCommand(cmdOkDownload());
        downloading = true;
        new Thread(new Runnable() {
            public final void run() {
                downloadStatus().setText("Descargando...,  espere...");
                HttpConnection connection = null;
                InputStream stream = null;
                try {
                    connection = (HttpConnection) Connector.open(url);
                    stream = connection.openInputStream();
                    String type = connection.getType();
                    System.out.println("Content type " + type);
                    // A file path of /pics/cat.png gives cat.png; a path without a slash is kept
                    // whole, since lastIndexOf returns -1 and the substring starts at 0.
                    imageName = connection.getFile();
                    imageName = imageName.substring(imageName.lastIndexOf('/') + 1);
                    System.out.println(imageName);
                    // getLength returns -1 when the server sends no length, which leaves the gauge
                    // at its provisional maximum.
                    int length = (int) connection.getLength();
                    System.out.println("max value " + length);
                    if (length > 0) {
                        downloadGauge().setMaxValue(length);
                    }
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int count = 0;
                    int read;
                    // With a known length reading stops after that many bytes or at end of stream;
                    // with -1 it runs until end of stream; with 0 neither length test passes, so
                    // nothing is read. Each pass also checks downloading, so Back ends the loop. A
                    // length of 2048 sets the gauge maximum to 2048 and moves it once per byte.
                    while ((length < 0 || count < length) && (read = stream.read()) != -1 && downloading) {
                        buffer.write(read);
                        count++;
                        if (length > 0) {
                            downloadGauge().setValue(count);
                        }
                    }
                    // After an aborted transfer the bytes read so far are kept here.
                    imageData = buffer.toByteArray();
                    buffer.close();
                    stream.close();
                    connection.close();
                    downloadStatus().setText("Descarga completada.");
                } catch (Exception ex) {
                    // Shown from the worker thread; stream or connection may still be null here,
                    // and each close sits in its own try so one failure does not skip the other.
                    Display.getDisplay(Main.this).setCurrent(downloadErrorAlert());
                    ex.printStackTrace();
                    try {
                        stream.close();
                    } catch (Exception e) {}
                    try {
                        connection.close();
                    } catch (Exception e) {}
                }
                // Runs after success and failure alike, letting the user leave the progress form
                // with OK.
                downloadForm().addCommand(cmdOkDownload());
                downloading = false;
            }
        }).start();
    }

    /**
     * Appends the name of every stored image to viewList in the comparator's name order, reading
     * each record's UTF name and skipping its length-prefixed bytes. Throws when the image store
     * does not exist; leaves imageName set to the last name read.
     */
    public final void loadImageList() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Im\u00e1genes", false);
        // The comparator parses both records on every comparison, so sorting reads each record's
        // full bytes several times.
        RecordEnumeration enumeration = store.enumerateRecords(null, new ImageNameComparator(), true);
        while (enumeration.hasNextElement()) {
            byte[] bytes = enumeration.nextRecord();
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            DataInputStream data = new DataInputStream(stream);
            imageName = data.readUTF();
            data.read(new byte[data.readInt()]);
            viewList().append(imageName, null);
            data.close();
            stream.close();
        }
        store.closeRecordStore();
        enumeration.destroy();
    }

    /**
     * Walks records in name order and reads each until one whose stored name equals the selected
     * list text, then sets imageItem's image and label. recordId is updated for every record
     * visited, so after a match it is that record's id; with duplicate names the first one the
     * enumeration returns is used. An image that cannot be decoded closes the store and rethrows
     * so commandAction can show loadErrorAlert.
     */
    public final void showSelectedImage() throws Exception {
        String selected = viewList().getString(viewList().getSelectedIndex());
        RecordStore store = RecordStore.openRecordStore("Im\u00e1genes", false);
        RecordEnumeration enumeration = store.enumerateRecords(null, new ImageNameComparator(), true);
        while (enumeration.hasNextElement()) {
            recordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(recordId);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(stream);
            imageName = data.readUTF();
            int size = data.readInt();
            // Each record's bytes are read into a new buffer before the name test, so non-matching
            // images are read into memory too.
            imageData = null;
            imageData = new byte[size];
            data.read(imageData);
            if (!selected.equals(imageName)) {
                data.close();
                stream.close();
                continue;
            }
            try {
                imageItem().setImage(Image.createImage(imageData, 0, imageData.length));
            } catch (IllegalArgumentException ex) {
                store.closeRecordStore();
                enumeration.destroy();
                throw ex;
            }
            imageItem().setLabel(imageName);
            data.close();
            stream.close();
            break;
        }
        store.closeRecordStore();
        enumeration.destroy();
    }

    /**
     * Deletes the record with id recordId, then empties viewList and rebuilds it from the store so
     * the list matches. showSelectedImage must have run for the image on screen; a missing store
     * or id throws, which commandAction turns into deleteErrorAlert.
     */
    public final void deleteImage() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Im\u00e1genes", false);
        RecordEnumeration enumeration = store.enumerateRecords(null, new ImageNameComparator(), true);
        store.deleteRecord(recordId);
        enumeration.destroy();
        store.closeRecordStore();
        viewList().deleteAll();
        // Reloading reads the store again and also resets imageName to the last name listed.
        loadImageList();
    }

    /**
     * Shows each stored image in name order on previewItem for five seconds, in a background
     * thread. The loop ends when the images run out or slideshowRunning is cleared; afterwards the
     * thread clears the preview and returns to imagesMenu, also when the store is missing or an
     * image fails to decode.
     */
    public final void startSlideshow() {
        slideshowRunning = true;
        new Thread(new Runnable() {
            public final void run() {
                try {
                    RecordStore store = RecordStore.openRecordStore("Im\u00e1genes", false);
                    RecordEnumeration enumeration = store.enumerateRecords(null, new ImageNameComparator(), true);
                    // The flag is checked only here, so a Stop during the sleep takes effect when
                    // that sleep ends.
                    while (enumeration.hasNextElement() && slideshowRunning) {
                        recordId = enumeration.nextRecordId();
                        byte[] record = store.getRecord(recordId);
                        ByteArrayInputStream stream = new ByteArrayInputStream(record);
                        DataInputStream data = new DataInputStream(stream);
                        imageName = data.readUTF();
                        int size = data.readInt();
                        imageData = null;
                        imageData = new byte[size];
                        data.read(imageData);
                        previewItem().setLabel(imageName);
                        try {
                            // An image that cannot be decoded closes the store and rethrows, and
                            // the outer catch ends the slideshow early.
                            previewItem().setImage(Image.createImage(imageData, 0, imageData.length));
                        } catch (IllegalArgumentException ex) {
                            store.closeRecordStore();
                            enumeration.destroy();
                            throw ex;
                        }
                        data.close();
                        stream.close();
                        // With four images the slideshow stays on screen for about 20 seconds
                        // before returning to the images menu.
                        Thread.sleep(5000L);
                    }
                    store.closeRecordStore();
                    enumeration.destroy();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                slideshowRunning = false;
                previewItem().setImage(null);
                previewItem().setLabel("");
                Display.getDisplay(Main.this).setCurrent(imagesMenu());
            }
        }).start();
    }

    /**
     * Opens a camera player, embeds its video in videoForm as a form item, looks up recording
     * support and starts the preview. Clearing videoForm first drops the item from a previous
     * session. recordControl stays null on devices without recording, which startRecording then
     * reports as an error.
     */
    public final void startVideo() throws Exception {
        videoForm().deleteAll();
        player = Manager.createPlayer("capture://video");
        player.realize();
        System.out.println("Reproductor de tipo de contenido:" + player.getContentType());
        videoControl = (VideoControl) player.getControl("VideoControl");
        if (videoControl != null) {
            // In LCDUI the GUI primitive mode returns an Item, hence the cast before appending.
            videoForm().append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
        }
        recordControl = (RecordControl) player.getControl("RecordControl");
        player.start();
    }

    /**
     * Begins recording into a fresh in-memory stream, swaps the Start command for Stop and leaves
     * timing to a thread that ends the recording after the user's Stop or after 30 seconds. The
     * thread then commits, copies the bytes into imageData, restores Start and shows the video
     * name form.
     */
    public final void startRecording() throws Exception {
        // Prints the platform's video capture property to the console.
        System.out.println(System.getProperty("supports.video.capture"));
        System.out.println(0);
        if (recordControl == null) {
            throw new Exception("La grabaci\u00f3n de v\u00eddeo no es compatible.");
        }
        System.out.println(1);
        videoData = new ByteArrayOutputStream();
        System.out.println(2);
        System.out.println(recordControl);
        if (recordControl != null) {
            videoForm().removeCommand(cmdStartRecord());
            videoForm().addCommand(cmdStopRecord());
            System.out.println(3);
            // The stream has to be set before startRecord so the recorded data goes into
            // videoData.
            recordControl.setRecordStream(videoData);
            System.out.println(4);
            recordControl.startRecord();
            recording = true;
            new Thread(new Runnable() {
                public final void run() {
                    // Recording stops on user request or after 30 seconds
                    int seconds = 0;
                    while (recording) {
                        try {
                            seconds++;
                            Thread.sleep(1000L);
                            // With no Stop, the thirtieth one-second sleep ends the loop, about 30
                            // seconds after recording began.
                            if (seconds == 30) {
                                recording = false;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        recording = false;
                        // commit finishes writing into videoData, so the copy into imageData has
                        // to come after it; reset afterwards prepares the control for another
                        // recording.
                        recordControl.stopRecord();
                        recordControl.commit();
                        imageData = videoData.toByteArray();
                        videoData.close();
                        recordControl.reset();
                        videoForm().removeCommand(cmdStopRecord());
                        videoForm().addCommand(cmdStartRecord());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs even if stopping or committing failed, so the user always reaches the
                    // name form.
                    Display.getDisplay(Main.this).setCurrent(videoNameForm());
                }
            }).start();
        }
    }

    /**
     * Shows the new-password form only when the password store does not exist; if it opens, a
     * password is already set and an error alert returns to the password menu.
     */
    public final void newPassword() {
        try {
            RecordStore.openRecordStore("Contrase\u00f1a", false).closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            Display.getDisplay(this).setCurrent(newPasswordForm());
            return;
        }
        Alert alert = new Alert("ERROR", "Ya hay contrase\u00f1a. Use modificar la contrase\u00f1a.", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, passwordMenu());
    }

    /**
     * Creates the password store and stores the digits as its first record, record 1, which every
     * later check reads. An empty field is ignored and the form stays. On success the confirmation
     * leads to the main menu and the field is cleared.
     */
    public final void saveNewPassword() {
        if (newPasswordField().getString().equals("")) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("Contrase\u00f1a", true);
            // getBytes uses the platform default encoding; digits take one byte each, so a
            // five-digit password is five bytes.
            store.addRecord(newPasswordField().getString().getBytes(), 0, newPasswordField().getString().getBytes().length);
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert("ERROR", "Error al guardar la contrase\u00f1a", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, passwordMenu());
            return;
        }
        Alert alert = new Alert("INFO", "Establecer contrase\u00f1a.", null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, mainMenu());
        newPasswordField().setString("");
    }

    /**
     * Starts the change flow only when a password exists: the old password is checked first, then
     * changePasswordForm takes the new one.
     */
    public final void modifyPassword() {
        try {
            RecordStore.openRecordStore("Contrase\u00f1a", false).closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert("ERROR", "\u00a1No hay contrase\u00f1a! Tienes que crear una nueva para tu privacidad.",
                    null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, passwordMenu());
            return;
        }
        Display.getDisplay(this).setCurrent(oldPasswordForm());
    }

    /**
     * Compares the typed digits with record 1 of the password store. A mismatch is raised as an
     * exception so it shares the catch, and the same incorrect-password alert appears whether the
     * digits differ or the store cannot be read. On a match the new-password form follows and the
     * field is cleared.
     */
    public final void checkOldPassword() {
        if (oldPasswordField().getString().equals("")) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("Contrase\u00f1a", false);
            String stored = new String(store.getRecord(1));
            store.closeRecordStore();
            if (!stored.equals(oldPasswordField().getString())) {
                throw new Exception("aaa");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert("ERROR", "Contrase\u00f1a incorrecta.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, oldPasswordForm());
            return;
        }
        Display.getDisplay(this).setCurrent(changePasswordForm());
        oldPasswordField().setString("");
    }

    /**
     * Replaces the stored password by deleting the whole store and creating it again, which keeps
     * the new value at record 1; adding to the old store would give it id 2, while the checks read
     * only record 1. If creating the store fails after the delete, no password store remains.
     */
    public final void saveChangedPassword() {
        if (changedPasswordField().getString().equals("")) {
            return;
        }
        deletePasswordStore();
        try {
            RecordStore store = RecordStore.openRecordStore("Contrase\u00f1a", true);
            store.addRecord(changedPasswordField().getString().getBytes(), 0, changedPasswordField().getString().getBytes().length);
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert("ERROR", "Error al guardar la contrase\u00f1a", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, passwordMenu());
            return;
        }
        Alert alert = new Alert("INFO", "Contrase\u00f1a cambiada.", null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, mainMenu());
        changedPasswordField().setString("");
    }

    /**
     * Removing the store is how the password is cleared; a missing store only prints the
     * exception. Static because it uses no instance state.
     */
    public static void deletePasswordStore() {
        try {
            RecordStore.deleteRecordStore("Contrase\u00f1a");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the delete form only when a password exists; otherwise an alert leads back to the
     * password menu.
     */
    public final void deletePassword() {
        try {
            RecordStore.openRecordStore("Contrase\u00f1a", false).closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert("ERROR", "\u00a1No hay contrase\u00f1a! Tienes que crear una nueva para tu privacidad.",
                    null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, passwordMenu());
            return;
        }
        Display.getDisplay(this).setCurrent(deletePasswordForm());
    }

    /**
     * Deletes the password store only after the typed digits match record 1; afterwards
     * newPassword accepts a new password and openImages no longer asks for one.
     */
    public final void confirmDeletePassword() {
        if (deletePasswordField().getString().equals("")) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("Contrase\u00f1a", false);
            String stored = new String(store.getRecord(1));
            store.closeRecordStore();
            if (!stored.equals(deletePasswordField().getString())) {
                throw new Exception("aaa");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert("ERROR", "Contrase\u00f1a incorrecta.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, deletePasswordForm());
            return;
        }
        deletePasswordStore();
        Alert alert = new Alert("ERROR", "Contrase\u00f1a borrada.", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, mainMenu());
        deletePasswordField().setString("");
    }

    /**
     * Asks for the password only when the password store exists. Without one, a three-second
     * warning is shown and the images menu follows directly.
     */
    public final void openImages() {
        try {
            RecordStore.openRecordStore("Contrase\u00f1a", false).closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert("", "Atenci\u00f3n: No hay contrase\u00f1a, cree una nueva.", null, AlertType.WARNING);
            alert.setTimeout(3000);
            Display.getDisplay(this).setCurrent(alert, imagesMenu());
            return;
        }
        Display.getDisplay(this).setCurrent(unlockForm());
    }

    /**
     * Opens the images menu once the typed digits match record 1 of the password store; a mismatch
     * or read failure shows the alert and returns to the unlock form with the typed text kept.
     */
    public final void unlock() {
        if (unlockField().getString().equals("")) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("Contrase\u00f1a", false);
            String stored = new String(store.getRecord(1));
            store.closeRecordStore();
            if (!stored.equals(unlockField().getString())) {
                throw new Exception("aaa");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert("ERROR", "\u00a1Contrase\u00f1a incorrecta, int\u00e9ntelo de nuevo!", null,
                    AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, unlockForm());
            return;
        }
        Display.getDisplay(this).setCurrent(imagesMenu());
        unlockField().setString("");
    }

    /**
     * Compares the entered code with a fixed value; on a match the upgrade store is replaced by
     * one whose record 1 holds the upgraded status, which lifts saveImage's limit. Any
     * record-store failure on that path returns silently and leaves codeForm on screen. Other
     * codes show an error alert over codeForm.
     */
    public final void checkCode() {
        if (codeField().getString().equals("")) {
            return;
        }
        if (codeField().getString().equals("15882")) {
            try {
                // Deleting first puts the new status at record 1 of a fresh store, the id
                // saveImage reads. If the store is missing here, the exception skips the whole
                // update.
                RecordStore.deleteRecordStore("Mejorar");
                RecordStore store = RecordStore.openRecordStore("Mejorar", true);
                store.addRecord("Actualizado".getBytes(), 0, "Actualizado".getBytes().length);
                store.closeRecordStore();
                Alert alert = new Alert("THANKS", "\u00a1C\u00f3digo correcto!", null, AlertType.ERROR);
                alert.setTimeout(3000);
                Display.getDisplay(this).setCurrent(alert, mainMenu());
                return;
            } catch (Exception ex) {
                return;
            }
        }
        Alert alert = new Alert("ERROR", "\u00a1C\u00f3digo incorrecto!", null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, codeForm());
    }

    // Orders image records by their stored name
    private static final class ImageNameComparator implements RecordComparator {
        /**
         * Reads the UTF name at the start of each record and compares them with String.compareTo,
         * which orders by UTF-16 code unit, so upper-case names sort before lower-case ones, for
         * example Zoo before apple. A record that cannot be parsed counts as equivalent.
         */
        public final int compare(byte[] first, byte[] second) {
            ByteArrayInputStream stream = null;
            DataInputStream data = null;
            try {
                stream = new ByteArrayInputStream(first);
                data = new DataInputStream(stream);
                String firstName = data.readUTF();
                data.read(new byte[data.readInt()]);
                stream = new ByteArrayInputStream(second);
                data = new DataInputStream(stream);
                String secondName = data.readUTF();
                data.read(new byte[data.readInt()]);
                data.close();
                stream.close();
                // For cat against dog compareTo is negative, so neither test passes and PRECEDES
                // is returned; equal names give EQUIVALENT.
                if (firstName.compareTo(secondName) > 0) {
                    return RecordComparator.FOLLOWS;
                }
                if (firstName.compareTo(secondName) >= 0) {
                    return RecordComparator.EQUIVALENT;
                }
                return RecordComparator.PRECEDES;
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    data.close();
                    stream.close();
                } catch (Exception ignored) {}
                // Returning EQUIVALENT lets the enumeration go on, with unreadable records in no
                // defined order.
                return RecordComparator.EQUIVALENT;
            }
        }
    }
}
