/*
 * Reads a PESDK JSON document into a PESDKFile with Jackson's ObjectMapper and writes its
 * operations into settings models taken from a SettingsHolderInterface. parseFile runs the steps
 * in a fixed order: loadImageInfo sets imageRect and imageAspect, then
 * parseTransformationAndOrientation fills the shared crop fields (rotation, scale, flip and
 * cropToImageCordMatrix), which parseLayer and parseFocus later use to map crop-relative
 * positions, sizes and angles into image space. Each step catches NoClassDefFoundError on its own
 * and only prints it, so a step that fails this way does not stop the steps after it.
 */
package ly.img.android.serializer._3._0._0;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;

import ly.img.android.pesdk.backend.brush.models.Brush;
import ly.img.android.pesdk.backend.brush.models.PaintChunk;
import ly.img.android.pesdk.backend.brush.models.Painting;
import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.config.BlendModeAsset;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.config.TextStickerConfig;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.EditorLoadSettings;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;

/**
 * @exclude
 * The PESDKFileReader reads a json PESDK file and applies the settings on a {@link
 * ly.img.android.pesdk.backend.model.state.manager.StateHandler}. For this operation it can require the following assets:
 *
 * + {@link ly.img.android.pesdk.backend.filter.FilterAsset}
 * + {@link ly.img.android.pesdk.backend.model.config.FontAsset}
 * + {@link ly.img.android.pesdk.backend.model.config.FrameAsset}
 * + {@link ly.img.android.pesdk.backend.model.config.ImageStickerAsset}
 * + {@link ly.img.android.pesdk.backend.model.config.OverlayAsset}
 * + {@link ly.img.android.pesdk.backend.model.config.BlendModeAsset}
 * + {@link ly.img.android.pesdk.backend.text_design.layout.TextDesign}
 */

public class PESDKFileReader {
  /**
   * Source of every settings model this reader writes into, fetched by class on demand.
   */
  private SettingsHolderInterface settingsList;
  /**
   * Asset registry fetched once in the constructor; every identifier in the file (filter, font,
   * frame, sticker, text design, blend mode, overlay) is resolved through its asset maps, and a
   * missing key gives null.
   */
  private AssetConfig config;
  private EditorLoadSettings loadSettings;

  /**
   * Stays 1.0 until loadImageInfo replaces it with the aspect of the loaded source image;
   * parseTransformationAndOrientation and the focus parsers multiply x coordinates by it before
   * taking angles or distances.
   */
  private double imageAspect = 1.0;
  /**
   * Document being applied; set at the start of parseFile and read by every parse step.
   */
  private PESDKFile file;
  /**
   * Rectangle from (0,0) to the source width and height, so its width and height are pixel sizes
   * used to turn relative crop sizes into pixels.
   */
  private MultiRect imageRect;
  /**
   * Total crop rotation in degrees (orientation plus fine rotation), negated at the end of
   * parseTransformationAndOrientation when the crop is mirrored, so toImageDegrees can subtract it
   * in both cases.
   */
  private float cropRotationValue = 0;
  /**
   * Ratio of the crop's smaller side to the matching image side; sprite sizes, focus sizes, blur
   * intensities and brush sizes are multiplied by it.
   */
  private double cropScaleValue = 1;
  /**
   * Only horizontal mirroring is kept here, because a vertical flip is folded into an extra 180
   * degree rotation plus a horizontal flip.
   */
  private boolean cropIsHorizontalFlipped = false;
  /**
   * Maps points from the crop's unit square into relative image coordinates; it is only meaningful
   * after parseTransformationAndOrientation has rebuilt it.
   */
  private Transformation cropToImageCordMatrix = Transformation.permanent();

  /**
   * Indices into flat point arrays laid out as x, y pairs.
   */
  private static final int X = 0;
  private static final int Y = 1;

  public PESDKFileReader(SettingsHolderInterface settingsList) {
    this.settingsList = settingsList;
    // The asset config is captured once, so assets registered later on the same holder are still
    // found because the same config object is queried at parse time.
    this.config = settingsList.getSettingsModel(AssetConfig.class);
  }

  public PESDKFileReader(StateHandler stateHandler) {
    this((SettingsHolderInterface) stateHandler);
  }

  /**
   * @param inputStream Is the input of a json file of pesdk file.
   */
  public void readJson(InputStream inputStream) throws IOException {
    // Each overload builds a new ObjectMapper and binds the whole document first, so a malformed
    // input throws IOException before any settings model is touched.
    parseFile(new ObjectMapper().readValue(inputStream, PESDKFile.class));
  }

  /**
   * @param bytes Is the bytes of a json file of pesdk file.
   */
  public void readJson(byte[] bytes) throws IOException {
    parseFile(new ObjectMapper().readValue(bytes, PESDKFile.class));
  }

  /**
   * @param reader Is the reader of a json file of pesdk file.
   */
  public void readJson(Reader reader) throws IOException {
    parseFile(new ObjectMapper().readValue(reader, PESDKFile.class));
  }

  /**
   * @param file Is a json file of pesdk file.
   */
  public void readJson(File file) throws IOException {
    parseFile(new ObjectMapper().readValue(file, PESDKFile.class));
  }

  /**
   * @param json Is a json text of pesdk file.
   */
  public void readJson(String json) throws IOException {
    parseFile(new ObjectMapper().readValue(json, PESDKFile.class));
  }

  /**
   * Applies all settings from a File Object to a {@link ly.img.android.pesdk.backend.model.state.manager.StateHandler}
   */
  private void parseFile(PESDKFile file) {
    // The order below matters: image size must be known before the crop is computed, and the crop
    // matrix, scale and rotation must exist before layers and focus positions are mapped through
    // them.
    this.file = file;
    loadImageInfo();

    // Adjustments and filter do not use the crop fields, but layers and focus do, so those two
    // must stay after this call.
    parseTransformationAndOrientation();
    parseAdjustments();
    parseFilter();
    parseLayer();
    parseFocus();
  }

  private void loadImageInfo() {
    // loadImageInfo on the load settings is called first so the source width and height read next
    // belong to the current image.
    loadSettings = settingsList.getSettingsModel(EditorLoadSettings.class);
    loadSettings.loadImageInfo();
    imageRect = MultiRect.obtain(0, 0, loadSettings.getImageSourceWidth(),
        loadSettings.getImageSourceHeight());
    imageAspect = imageRect.calculateAspect();
  }

  private void parseTransformationAndOrientation() {
    // Either operation may be absent; each missing one leaves its defaults below (no rotation, no
    // flip, full crop).
    PESDKFileTransformOperation cropOperation = file.getOperation(PESDKFileTransformOperation.class);
    PESDKFileOrientationOperation rotateOperation = file.getOperation(PESDKFileOrientationOperation.class);

    int cropOrientationValue = 0;
    float cropSubRotationValue = 0;
    boolean isCropFlippedHorizontal = false;
    boolean isCropFlippedVertical = false;
    RelativeRectFast initCrop;


    /*
     * Read the orientation operation values
     */
    if (rotateOperation != null) {
      cropOrientationValue = rotateOperation.getOptions().getRotation();
      isCropFlippedHorizontal = rotateOperation.getOptions().getFlipHorizontally();
      isCropFlippedVertical = rotateOperation.getOptions().getFlipVertically();
    }

    /*
     * Read the transformation operation values
     */
    if (cropOperation != null) {
      // The file stores the fine rotation in radians; it is turned into degrees and values above
      // 180 are shifted into the negative range, e.g. 350 becomes -10.
      cropSubRotationValue = (float) Math.toDegrees(cropOperation.getOptions().getRotation());
      if (cropSubRotationValue > 180) {
        cropSubRotationValue -= 360;
      }

      // For 0 or 180 degree orientation the stored start and end points are used directly as the
      // relative crop rectangle.
      if (cropOrientationValue % 180 == 0) {
        initCrop = new RelativeRectFast(
            cropOperation.getOptions().getStart().getX(),
            cropOperation.getOptions().getStart().getY(),
            cropOperation.getOptions().getEnd().getX(),
            cropOperation.getOptions().getEnd().getY(),
            imageRect.calculateAspect()
        );
      } else {
        // For 90 or 270 degree orientation the stored box is swapped around its center: its x
        // extent, scaled by imageAspect, becomes the height and its y extent, divided by
        // imageAspect, becomes the width.
        double halfHeight = (cropOperation.getOptions().getEnd().getX() - cropOperation.getOptions().getStart().getX()) / 2 * imageAspect;
        double halfWidth = (cropOperation.getOptions().getEnd().getY() - cropOperation.getOptions().getStart().getY()) / 2 / imageAspect;

        double centerX = (cropOperation.getOptions().getEnd().getX() + cropOperation.getOptions().getStart().getX()) / 2;
        double centerY = (cropOperation.getOptions().getEnd().getY() + cropOperation.getOptions().getStart().getY()) / 2;
        // Example with imageAspect 2 and a box from (0.25, 0.25) to (0.75, 0.75): center (0.5,
        // 0.5), halfHeight 0.25 * 2 = 0.5, halfWidth 0.25 / 2 = 0.125, giving the rectangle
        // (0.375, 0, 0.625, 1).
        initCrop = new RelativeRectFast(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight, imageRect.calculateAspect());
      }
    } else {
      /*
       * No transformation is set so set full size Crop
       */
      if (cropOrientationValue % 180 == 0) {
        initCrop = new RelativeRectFast(0, 0, 1, 1, imageRect.calculateAspect());
      } else {
        // Same swap applied to the full image: the x extent becomes 1 / imageAspect and the y
        // extent imageAspect, centered on 0.5; with imageAspect 2 this gives (0.25, -0.5, 0.75,
        // 1.5).
        initCrop = new RelativeRectFast(
            0.5 - 0.5 / imageAspect, 0.5 - imageAspect * 0.5,
            0.5 / imageAspect + 0.5, imageAspect * 0.5 + 0.5,
            imageRect.calculateAspect());
      }
    }

    TransformSettings transform = settingsList.getSettingsModel(TransformSettings.class);

    // Flips are normalized so only a horizontal flag remains: both flips equal a 180 degree turn
    // without mirroring, and a vertical flip alone equals a 180 degree turn plus a horizontal
    // flip.
    if (isCropFlippedHorizontal && isCropFlippedVertical) {
      cropOrientationValue += 180;
      isCropFlippedHorizontal = false;
    } else if (isCropFlippedVertical) {
      cropOrientationValue += 180;
      isCropFlippedHorizontal = true;
    }

    cropIsHorizontalFlipped = isCropFlippedHorizontal;
    cropRotationValue = cropOrientationValue + cropSubRotationValue;

    // Relative crop sides are turned into pixels so the smaller one can be compared with the image
    // side it lies along.
    double cropWidth = initCrop.width();
    cropWidth *= imageRect.width();
    double cropHeight = initCrop.height();
    cropHeight *= imageRect.height();

    // The smaller crop side is divided by the image side it matches, which swaps when the
    // orientation is 90 or 270; e.g. a 1000x500 image, orientation 0 and crop 200x500 px gives 200
    // / 1000 = 0.2.
    if (cropWidth < cropHeight) {
      cropScaleValue = cropWidth / (
          cropOrientationValue % 180 == 0 ?
              imageRect.width() : imageRect.height()
      );
    } else {
      cropScaleValue = cropHeight / (
          cropOrientationValue % 180 == 0 ?
              imageRect.height() : imageRect.width()
      );
    }

    // The transform settings receive the normalized flip and orientation, so a vertical flip read
    // from the file reaches the editor only as an extra 180 degrees.
    transform.setHorizontalFlipped(isCropFlippedHorizontal);
    transform.setOrientationRotation(cropOrientationValue);
    transform.setOrientationOffsetRotation(cropSubRotationValue);
    transform.setRelativeCropRect(initCrop);

    // Corners of the crop's unit square in the same order as the image corners below; when
    // mirrored, left and right are swapped so the mapping mirrors x.
    float[] crop = isCropFlippedHorizontal ? new float[]{
        1, 0, // left top
        0, 0, // right top
        0, 1, // right bottom
        1, 1, // left bottom
    } : new float[]{
        0, 0, // left top
        1, 0, // right top
        1, 1, // right bottom
        0, 1, // left bottom
    };

    // Crop corners in relative image coordinates with x multiplied by imageAspect, so the rotation
    // below acts on both axes in the units imageAspect relates.
    float[] image = new float[]{
        (float) (initCrop.left() * imageAspect), (float) initCrop.top(), // left top
        (float) (initCrop.right() * imageAspect), (float) initCrop.top(), // right top
        (float) (initCrop.right() * imageAspect), (float) initCrop.bottom(), // right bottom
        (float) (initCrop.left() * imageAspect), (float) initCrop.bottom(), // left bottom
    };

    cropToImageCordMatrix.reset();
    // Rotates the corners by the negative total rotation around the crop center, giving where the
    // rotated crop's corners lie on the unrotated image.
    cropToImageCordMatrix.setRotate(-cropOrientationValue - cropSubRotationValue,
        (float) (initCrop.centerX() * imageAspect), (float) initCrop.centerY());
    cropToImageCordMatrix.mapPoints(image);
    // x is divided by imageAspect again to return the corners to relative image coordinates.
    image[0] = (float) (image[0] / imageAspect);
    image[2] = (float) (image[2] / imageAspect);
    image[4] = (float) (image[4] / imageAspect);
    image[6] = (float) (image[6] / imageAspect);
    cropToImageCordMatrix.reset();
    // With four point pairs the matrix maps the unit square exactly onto those corners, so crop
    // point (0.5, 0.5) lands on the crop center and (0, 0) on its first corner.
    cropToImageCordMatrix.setPolyToPoly(crop, 0, image, 0, 4);

    // Negated when mirrored so toImageDegrees can add it in the flipped branch; e.g. total 90 and
    // a sprite at 30 degrees gives -60 unflipped and -30 + (-90) = -120 flipped.
    cropRotationValue = isCropFlippedHorizontal ? -cropRotationValue : cropRotationValue;
  }

  /**
   * Converts a sprite rotation in radians, relative to the crop, into degrees relative to the
   * image; the mirrored branch also reverses the sprite's own direction.
   */
  private double toImageDegrees(double rotation) {
    return cropIsHorizontalFlipped ? -Math.toDegrees(rotation) + cropRotationValue : Math.toDegrees(rotation) - cropRotationValue;
  }

  private void parseAdjustments() {
    try {
      PESDKFileAdjustmentsOperation adjustment = file.getOperation(PESDKFileAdjustmentsOperation.class);
      if (adjustment != null) {
        PESDKFileAdjustmentsOptions options = adjustment.getOptions();
        if (options != null) {
          ColorAdjustmentSettings adjustmentSettings = settingsList.getSettingsModel(ColorAdjustmentSettings.class);
          float temp;
          // Every option is optional; a null value leaves the current setting untouched.
          if (options.getGamma() != null) {
            temp = options.getGamma().floatValue();
            // Non-positive gamma values are halved before the offset of 1 is added, e.g. -0.4
            // becomes 0.8 and 0.4 becomes 1.4.
            if (!(temp > 0)) temp *= 0.5;
            adjustmentSettings.setGamma(1 + temp);
          }

          if (options.getWhites() != null) {
            temp = options.getWhites().floatValue();
            adjustmentSettings.setWhites(temp);
          }

          if (options.getBlacks() != null) {
            temp = options.getBlacks().floatValue();
            adjustmentSettings.setBlacks(temp);
          }

          if (options.getTemperature() != null) {
            temp = options.getTemperature().floatValue();
            adjustmentSettings.setTemperature(temp);
          }

          if (options.getClarity() != null) {
            temp = options.getClarity().floatValue();
            adjustmentSettings.setClarity(temp);
          }

          if (options.getShadows() != null) {
            temp = options.getShadows().floatValue();
            // Shadows are doubled before they are stored, e.g. 0.25 becomes 0.5.
            adjustmentSettings.setShadow(temp * 2f);
          }

          if (options.getContrast() != null) {
            temp = options.getContrast().floatValue();
            // Only positive contrast is doubled, e.g. 0.3 becomes 0.6 while -0.3 stays -0.3;
            // sticker adjustments use the same rule.
            if (temp > 0) temp *= 2f;
            adjustmentSettings.setContrast(temp);
          }

          if (options.getExposure() != null) {
            temp = options.getExposure().floatValue();
            adjustmentSettings.setExposure(temp);
          }

          if (options.getHighlights() != null) {
            temp = options.getHighlights().floatValue();
            adjustmentSettings.setHighlight(temp);
          }

          if (options.getSaturation() != null) {
            temp = options.getSaturation().floatValue();
            adjustmentSettings.setSaturation(temp);
          }

          if (options.getBrightness() != null) {
            temp = options.getBrightness().floatValue();
            adjustmentSettings.setBrightness(temp);
          }
        }
      }


    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
  }

  private void parseFilter() {
    try {
      PESDKFileFilterOperation filter = file.getOperation(PESDKFileFilterOperation.class);
      if (filter != null) {
        PESDKFileFilterOptions options = filter.getOptions();
        if (options != null) {
          String filterIdentifier = options.getIdentifier();
          FilterAsset filterAsset = config.getAssetMap(FilterAsset.class).get(filterIdentifier);
          FilterSettings filterSettings = settingsList.getSettingsModel(FilterSettings.class);
          // An identifier missing from the asset map keeps the current filter, but the intensity
          // below is still applied.
          if (filterAsset != null)
            filterSettings.setFilter(filterAsset);
          filterSettings.setIntensity(options.getIntensity().floatValue());
        }
      }


    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
  }

  private void parseLayer() {
    try {
      PESDKFileSpriteOperation layer = file.getOperation(PESDKFileSpriteOperation.class);
      if (layer != null) {
        PESDKFileSpriteOptions options = layer.getOptions();
        if (options != null) {
          LayerListSettings layerSettings = settingsList.getSettingsModel(LayerListSettings.class);

          // Sprites are read in list order, so layers are added in the order the file gives them.
          for (PESDKFileSprite spriteWrapper : options.getSprites()) {

            // Null entries and sprites whose reader returns null are skipped without stopping the
            // loop.
            if (spriteWrapper == null)
              continue;

            LayerListSettings.LayerSettings layer2add = null;

            // Frame, overlay and brush readers return shared settings models rather than new layer
            // objects, so each of those kinds writes into one model.
            switch (spriteWrapper.oneOf()) {
              case TEXT:
                layer2add = readTextSprite((PESDKFileTextSprite) spriteWrapper.getValue());
                break;
              case BRUSH:
                layer2add = readBrushSprite((PESDKFileBrushSprite) spriteWrapper.getValue());
                break;
              case FRAME:
                layer2add = readFrameSprite((PESDKFileFrameSprite) spriteWrapper.getValue());
                break;
              case OVERLAY:
                layer2add = readOverlaySprite((PESDKFileOverlaySprite) spriteWrapper.getValue());
                break;
              case STICKER:
                layer2add = readStickerSprite((PESDKFileStickerSprite) spriteWrapper.getValue());
                break;
              case TEXT_DESIGN:
                layer2add = readTextDesignSprite((PESDKFileTextDesignSprite) spriteWrapper.getValue());
                break;
            }
            if (layer2add != null)
              layerSettings.addLayer(layer2add);
          }
        }
      }


    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
  }

  private void parseFocus() {
    try {
      PESDKFileFocusOperation operation = file.getOperation(PESDKFileFocusOperation.class);
      if (operation != null) {
        PESDKFileFocusOptions options = operation.getOptions();
        if (options != null) {
          // Only one focus mode is applied per file, chosen by which variant the options hold.
          switch (options.oneOf()) {
            case MIRRORED:
              parseMirroredFocus((PESDKFileMirroredFocus) options.getValue());
              break;
            case RADIAL:
              parseRadialFocus((PESDKFileRadialFocus) options.getValue());
              break;
            case LINEAR:
              parseLinearFocus((PESDKFileLinearFocus) options.getValue());
              break;
            case GAUSSIAN:
              parseGaussianFocus((PESDKFileGaussianFocus) options.getValue());
              break;
          }
        }
      }

    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
  }

  @Nullable
  private LayerListSettings.LayerSettings readTextSprite(PESDKFileTextSprite textSpriteWrapper) {
    try {
      PESDKFileTextSpriteOptions options = textSpriteWrapper.getOptions();
      if (options != null) {
        // A font identifier missing from the asset map gives a null font that is passed on to the
        // text config unchecked.
        FontAsset font = config.getAssetMap(FontAsset.class).get(options.getFontIdentifier());
        TextStickerConfig sticker = new TextStickerConfig(options.getText(), options.getAlignment().getValue(), font, options.getColor().getRgba().getValue(), options.getBackgroundColor().getRgba().getValue());
        TextLayerSettings layer = new TextLayerSettings(sticker);
        float[] pos = options.getPosition().getValue();
        // mapPoints overwrites the array in place, so pos holds image coordinates after this call.
        cropToImageCordMatrix.mapPoints(pos);
        // Font size and maximum width are multiplied by cropScaleValue so they keep their size
        // relative to the image after cropping.
        double scale = options.getFontSize() * cropScaleValue;
        double maxWidth = options.getMaxWidth() * cropScaleValue;
        layer.setPosition(pos[X], pos[Y], (float) toImageDegrees(options.getRotation()), scale, maxWidth);
        boolean flipH = options.getFlipHorizontally() != null && options.getFlipHorizontally();
        // XOR makes a mirrored crop cancel a mirrored sprite: one of the two flips the layer, both
        // leave it unflipped.
        if (cropIsHorizontalFlipped ^ flipH)
          layer.flipHorizontal();
        // Vertical flips come only from the sprite, because the crop's vertical flip was already
        // folded into its rotation.
        if ((options.getFlipVertically() != null && options.getFlipVertically()))
          layer.flipVertical();
        return layer;
      }


    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
    return null;
  }

  @Nullable
  private LayerListSettings.LayerSettings readFrameSprite(PESDKFileFrameSprite frameSpriteWrapper) {
    try {
      PESDKFileFrameSpriteOptions options = frameSpriteWrapper.getOptions();
      if (options != null) {
        FrameSettings frameSettings = settingsList.getSettingsModel(FrameSettings.class);
        FrameAsset frame = config.getAssetMap(FrameAsset.class).get(options.getIdentifier());
        // An unknown frame identifier returns null, so no layer is added, though the frame
        // settings model has already been fetched.
        if (frame != null) {
          frameSettings.setFrameConfig(frame);
        } else return null;
        // Size and alpha are optional and only overwrite the frame settings when present.
        if (options.getSize() != null) {
          frameSettings.setFrameScale(options.getSize().floatValue());
        }
        if (options.getAlpha() != null) {
          frameSettings.setFrameOpacity(options.getAlpha().floatValue());
        }
        return frameSettings;
      }


    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
    return null;
  }

  @Nullable
  private LayerListSettings.LayerSettings readStickerSprite(PESDKFileStickerSprite stickerSpriteWrapper) {
    try {
      PESDKFileStickerSpriteOptions options = stickerSpriteWrapper.getOptions();
      if (options != null) {
        ImageStickerAsset sticker = config.getAssetMap(ImageStickerAsset.class).get(options.getIdentifier());
        if (sticker != null) {
          ImageStickerLayerSettings layerSettings = new ImageStickerLayerSettings(sticker);

          float[] pos = options.getPosition().getValue();
          cropToImageCordMatrix.mapPoints(pos);
          // The sticker's larger dimension, multiplied by cropScaleValue, is used as its size.
          layerSettings.setPosition(pos[X], pos[Y], (float) toImageDegrees(options.getRotation()), options.getDimensions().getMax() * cropScaleValue);

          PESDKFileAdjustments adjustments = options.getAdjustments();
          if (adjustments != null) {
            layerSettings.setContrast((float) (adjustments.getContrast() > 0 ? adjustments.getContrast() * 2f : adjustments.getContrast()));
            layerSettings.setBrightness((float) adjustments.getBrightness());
            layerSettings.setSaturation((float) adjustments.getSaturation());
          }

          boolean flipH = options.getFlipHorizontally() != null && options.getFlipHorizontally();
          if (cropIsHorizontalFlipped ^ flipH)
            layerSettings.flipHorizontal();
          if (options.getFlipVertically() != null && options.getFlipVertically())
            layerSettings.flipVertical();
          if (options.getAlpha() != null) {
            layerSettings.setOpacity(options.getAlpha().floatValue());
          }

          if (options.getTintColor() != null) {
            int color = options.getTintColor().getRgba().getValue();
            // Tint color is stored as ink for stickers in INK_STICKER option mode and as a tint
            // for all others.
            if (sticker.getOptionMode() == ImageStickerAsset.OPTION_MODE.INK_STICKER)
              layerSettings.setStickerInk(color);
            else
              layerSettings.setStickerTint(color);
          }

          return layerSettings;
        }

      }


    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
    return null;
  }

  @Nullable
  private LayerListSettings.LayerSettings readTextDesignSprite(PESDKFileTextDesignSprite textDesignSpriteWrapper) {
    try {
      PESDKFileTextDesignSpriteOptions options = textDesignSpriteWrapper.getOptions();
      if (options != null) {
        TextDesign textDesign = config.getAssetMap(TextDesign.class).get(options.getIdentifier());
        if (textDesign != null) {
          TextDesignLayerSettings layerSettings = new TextDesignLayerSettings(textDesign);

          float[] pos = options.getPosition().getValue();
          cropToImageCordMatrix.mapPoints(pos);
          // The text design's width, multiplied by cropScaleValue, is its size, matching how the
          // other sprites scale.
          layerSettings.setPosition(pos[X], pos[Y], (float) toImageDegrees(options.getRotation()), options.getWidth() * cropScaleValue);

          boolean flipH = options.getFlipHorizontally() != null && options.getFlipHorizontally();
          if (cropIsHorizontalFlipped ^ flipH)
            layerSettings.flipHorizontal();
          if (options.getFlipVertically() != null && options.getFlipVertically())
            layerSettings.flipVertical();

          // Inverted, text, seed and color are copied as given, without mapping through the crop.
          layerSettings.setInverted(options.getInverted());
          layerSettings.setText(options.getText());
          layerSettings.setSeed(options.getSeed());
          layerSettings.setColor(options.getColor().getRgba().getValue());
          if (options.getPadding() != null) {
            layerSettings.setPaddingRelativeToImageSmallerSide(options.getPadding());
          } else {
            // No padding given: use a very large padding (twice the image diagonal).
            layerSettings.setPaddingRelativeToImageSmallerSide(
                Math.sqrt(imageRect.width() * imageRect.width() +
                    imageRect.height() * imageRect.height()) * 2d
            );
          }
          return layerSettings;
        }

      }


    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
    return null;
  }

  private void parseMirroredFocus(PESDKFileMirroredFocus mirroredFocus) {
    try {
      PESDKFileMirroredFocusOptions options = mirroredFocus.getOptions();
      if (options != null) {

        // Start and end points are mapped in place to image coordinates before any angle or
        // distance is taken from them.
        float[] start = options.getStart().getValue();
        float[] end = options.getEnd().getValue();

        cropToImageCordMatrix.mapPoints(start);
        cropToImageCordMatrix.mapPoints(end);

        // The x difference is scaled by imageAspect before atan2, so the angle follows the image's
        // proportions; e.g. start (0.25, 0.5) and end (0.75, 0.5) give 0 degrees.
        double angle = Math.toDegrees(Math.atan2((end[Y] - start[Y]), (end[X] * imageAspect - start[X] * imageAspect)));
        double size = options.getSize().floatValue();
        // The outer gradient size is the inner size plus the gradient width, so it is never
        // smaller than size for a non-negative gradient width.
        double gradientSize = size + options.getGradientSize().floatValue();

        FocusSettings focusSettings = settingsList.getSettingsModel(FocusSettings.class);
        focusSettings.setFocusMode(FocusSettings.MODE.MIRRORED);
        // Blur radius is multiplied by 20 and by cropScaleValue to give the intensity.
        focusSettings.setIntensity((float) (cropScaleValue * (options.getBlurRadius() * 20)));
        // The focus center is the midpoint of the mapped start and end points.
        focusSettings.setFocusPosition((start[X] + end[X]) / 2f, (start[Y] + end[Y]) / 2f,
            (float) angle, size * cropScaleValue, gradientSize * cropScaleValue);
      }

    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
  }

  private void parseRadialFocus(PESDKFileRadialFocus radialFocus) {
    try {
      PESDKFileRadialFocusOptions options = radialFocus.getOptions();
      if (options != null) {

        float[] start = options.getStart().getValue();
        float[] end = options.getEnd().getValue();

        cropToImageCordMatrix.mapPoints(start);
        cropToImageCordMatrix.mapPoints(end);

        double angle = (float) Math.toDegrees(Math.atan2((end[Y] - start[Y]), (end[X] * imageAspect - start[X] * imageAspect)));
        // The radius is the start-to-end distance in imageAspect-scaled units, with a floor of
        // 0.01 so coincident points still give a non-zero radius.
        double size = Math.max(Math.sqrt(
            (end[X] * imageAspect - start[X] * imageAspect) * (end[X] * imageAspect - start[X] * imageAspect)
                + (double) (end[Y] - start[Y]) * (end[Y] - start[Y])
        ), 0.01);
        double gradientSize = size + options.getGradientRadius().floatValue();

        FocusSettings focusSettings = settingsList.getSettingsModel(FocusSettings.class);
        focusSettings.setFocusMode(FocusSettings.MODE.RADIAL);
        // Unlike the mirrored and linear modes, the radial intensity is not multiplied by
        // cropScaleValue.
        focusSettings.setIntensity(options.getBlurRadius().floatValue() * 20);
        // The radial center is the start point itself; the end point only sets the radius and
        // angle.
        focusSettings.setFocusPosition(start[X], start[Y],
            (float) angle, size * cropScaleValue, gradientSize * cropScaleValue);
      }

    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
  }

  private void parseLinearFocus(PESDKFileLinearFocus linearFocus) {
    try {
      PESDKFileLinearFocusOptions options = linearFocus.getOptions();
      if (options != null) {

        float[] start = options.getStart().getValue();
        float[] end = options.getEnd().getValue();

        cropToImageCordMatrix.mapPoints(start);
        cropToImageCordMatrix.mapPoints(end);

        double angle = Math.toDegrees(Math.atan2((end[Y] - start[Y]), (end[X] * imageAspect - start[X] * imageAspect)));
        double size = Math.sqrt((end[X] * imageAspect - start[X] * imageAspect) * (end[X] * imageAspect - start[X] * imageAspect) +
            (double) (end[Y] - start[Y]) * (end[Y] - start[Y])
        );

        FocusSettings focusSettings = settingsList.getSettingsModel(FocusSettings.class);
        focusSettings.setFocusMode(FocusSettings.MODE.LINEAR);
        focusSettings.setIntensity((float) (options.getBlurRadius() * 20 * cropScaleValue));
        // The angle is turned by 90 degrees, and the inner size is half the start-to-end distance
        // while the outer size is the full distance, both multiplied by cropScaleValue.
        focusSettings.setFocusPosition(start[X], start[Y],
            (float) (angle + 90), size / 2 * cropScaleValue, size * cropScaleValue);
      }

    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
  }

  private void parseGaussianFocus(PESDKFileGaussianFocus gaussianFocus) {
    try {
      PESDKFileGaussianFocusOptions options = gaussianFocus.getOptions();
      if (options != null) {

        FocusSettings focusSettings = settingsList.getSettingsModel(FocusSettings.class);
        focusSettings.setFocusMode(FocusSettings.MODE.GAUSSIAN);
        // Gaussian focus takes no position or size, only the blur intensity.
        focusSettings.setIntensity(options.getBlurRadius().floatValue() * 20);
      }

    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
  }

  @Nullable
  private LayerListSettings.LayerSettings readOverlaySprite(PESDKFileOverlaySprite stickerSpriteWrapper) {
    try {
      PESDKFileOverlaySpriteOptions options = stickerSpriteWrapper.getOptions();
      if (options != null) {

        OverlaySettings overlaySettings = settingsList.getSettingsModel(OverlaySettings.class);

        // Intensity and blend mode are written to the overlay settings before the overlay
        // identifier is checked, so they stay applied even when null is returned.
        if (options.getIntensity() != null) {
          overlaySettings.setIntensity(options.getIntensity().floatValue());
        }

        // The blend mode is looked up by the string form of the file's value; an unknown key
        // leaves the current blend mode.
        BlendModeAsset blendModeAsset = config.getAssetMap(BlendModeAsset.class).get(options.getBlendMode().toString());
        if (blendModeAsset != null) {
          overlaySettings.setBlendMode(blendModeAsset.getBlendMode());
        }

        // Only a resolved overlay asset makes this return the settings so they are added as a
        // layer.
        OverlayAsset overlay = config.getAssetMap(OverlayAsset.class).get(options.getIdentifier());
        if (overlay != null) {
          overlaySettings.setOverlayAsset(overlay);
          return overlaySettings;
        }
      }
    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
    return null;
  }

  @Nullable
  private LayerListSettings.LayerSettings readBrushSprite(PESDKFileBrushSprite brushSpriteWrapper) {
    try {
      PESDKFileBrushOptions options = brushSpriteWrapper.getOptions();
      if (options != null) {
        BrushSettings brushSettings = settingsList.getSettingsModel(BrushSettings.class);
        Painting.PaintingChunkList paintChunkList = brushSettings.getPainting().getPaintChunks();
        // The chunk list is locked for the whole batch of appends and unlocked in the finally
        // block, so an exception in the loop does not leave it locked.
        paintChunkList.lock();
        try {
        List<PESDKFilePath> pathList = options.getPaths();
        // New chunks are appended to the painting's existing chunks; nothing here clears earlier
        // ones.
        for (int i = 0; i < pathList.size(); i++) {
          int index = 0;
          PESDKFilePath path = pathList.get(i);
          List<PESDKFileVector> vertices = pathList.get(i).getPoints();
          // Points are flattened into x, y pairs so the whole path can be mapped through the crop
          // matrix in one call.
          float[] pointList = new float[vertices.size() * 2];

          for (int i1 = 0; i1 < vertices.size(); i1++) {
            PESDKFileVector vertex = vertices.get(i1);
            pointList[index++] = vertex.getX().floatValue();
            pointList[index++] = vertex.getY().floatValue();
          }

          cropToImageCordMatrix.mapPoints(pointList);

          PESDKFileBrushFace brushFace = path.getBrush();
          // Brush size is multiplied by cropScaleValue and halved; hardness and color are copied
          // unchanged.
          Brush brush = new Brush(
              brushFace.getSize() * cropScaleValue * 0.5,
              brushFace.getHardness(),
              brushFace.getColor().getRgba().getValue()
          );

          paintChunkList.add(new PaintChunk(brush, pointList));
        }
        } finally {
          paintChunkList.unlock();
        }

        // The shared brush settings are returned even when the file has no paths.
        return brushSettings;
      }

    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
    }
    return null;
  }
}
