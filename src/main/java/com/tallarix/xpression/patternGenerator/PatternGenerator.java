package com.tallarix.xpression.patternGenerator;

import com.tallarix.xpression.device.XPressionDevice;
import com.tallarix.xpression.panelInterface.PanelInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/*
 * This class perform most of the calculations for generating the xpression stripe test pattern images
 */
public class PatternGenerator
{
	private int moduleWidth = 40;
	private int moduleHeight = 40;
	private int cabinetWidth = 4;
	private int cabinetHeight = 4;
	private int stripeWidth = 6;
	private int stripeHeight = 5;
	private String stripeName = "";
	private String fileName = "";
	private int fontSize = 120;
	private String fractionalCabinetsHorizontal = "";
	private String fractionalCabinetsHorizontalRatios = "";
	private String fractionalCabinetsVertical = "";
	private String fractionalCabinetsVerticalRatios = "";
	private String bgColor = "#aaaaff";
	private String gradientColor = "#abcd00";
	private int startCount = 100;
	private String fontColor = "#000000";
	private String intraModuleLineColor = "#aaaaaa";
	private String intraCabinetLineColor = "#ffddff";
	private String font = "Arial";
	private int intraCabinetLineWidth = 30;
	private int intraModuleLineWidth = 5;
	private String prepend = "";
	private int maxPixelsWide = 8000;
	private int maxPixelsTall = 8000;
	private boolean generateColorFiles = false;
	private double zoom = 0.25;
	private int lastWidth;
	private int lastHeight;
	private Font displayFont;
	private HashMap<Integer, Double> fractionalMapHorizontal = new HashMap<Integer, Double>();
	private HashMap<Integer, Double> fractionalMapVertical = new HashMap<Integer, Double>();
	private Boolean generateZip = false;
	private Boolean generateFiles = true;
	private PanelInterface pi;
	
	public PatternGenerator(Map<String, String> httpVariables, XPressionDevice xpressionDevice){
		pi = xpressionDevice.getPanelInterface();
		
		// The parameters to pass in can be seen in this function
		for (String s : httpVariables.keySet())
			switch(s){
				case "modulewidth":
					moduleWidth = Integer.parseInt(httpVariables.get("modulewidth"));
					break;
				case "moduleheight":
					moduleHeight = Integer.parseInt(httpVariables.get("moduleheight"));
					break;
				case "cabinetwidth":
					cabinetWidth = Integer.parseInt(httpVariables.get("cabinetwidth"));
					break;
				case "cabinetheight":
					cabinetHeight = Integer.parseInt(httpVariables.get("cabinetheight"));
					break;
				case "stripewidth":
					stripeWidth = Integer.parseInt(httpVariables.get("stripewidth"));
					break;
				case "stripeheight":
					stripeHeight = Integer.parseInt(httpVariables.get("stripeheight"));
					break;
				case "stripename":
					stripeName = httpVariables.get("stripename");
					break;
				case "filename":
					fileName = httpVariables.get("filename");
					break;
				case "fontsize":
					fontSize = Integer.parseInt(httpVariables.get("fontsize"));
					break;
				case "fch":
					fractionalCabinetsHorizontal = httpVariables.get("fch");
					break;
				case "fcrh":
					fractionalCabinetsHorizontalRatios = httpVariables.get("fcrh");
					break;
				case "fcv":
					fractionalCabinetsVertical = httpVariables.get("fcv");
					break;
				case "fcrv":
					fractionalCabinetsVerticalRatios = httpVariables.get("fcrv");
					break;
				case "bgcolor":
					bgColor = "#" + httpVariables.get("bgcolor");
					break;
				case "gradientcolor":
					gradientColor = "#" + httpVariables.get("gradientcolor");
					break;
				case "fgcolor":
					fontColor = "#" + httpVariables.get("fgcolor");
					break;
				case "startcount":
					startCount = Integer.parseInt(httpVariables.get("startcount"));
					break;
				case "intramodulecolor":
					intraModuleLineColor = "#" + httpVariables.get("intramodulecolor");
					break;
				case "intracabinetcolor":
					intraCabinetLineColor = "#" + httpVariables.get("intracabinetcolor");
					break;
				case "rgbw":
					if (Integer.parseInt(httpVariables.get("rgbw")) == 1){
						generateColorFiles = true;
					} else {
						generateColorFiles = false;
					}
					break;
				case "intramoduleline":
					intraModuleLineWidth = Integer.parseInt(httpVariables.get("intramoduleline"));
					break;
				case "linewidth":
					intraCabinetLineWidth = Integer.parseInt(httpVariables.get("linewidth"));
					break;
				case "font":
					font = httpVariables.get("font");
					break;
				case "prepend":
					prepend  =  httpVariables.get("prepend");
					break;
				case "maxwidth":
					maxPixelsWide = Integer.parseInt(httpVariables.get("maxwidth"));
					break;
				case "maxheight":
					maxPixelsTall = Integer.parseInt(httpVariables.get("maxheight"));
					break;
				case "zoom":
					zoom = ((double)Integer.parseInt(httpVariables.get("zoom")))/100;
			}
		
		readFractionalRatios();
	}

	/*
	 * This function is needed to make a thumbnail version of the image
	 */
	public BufferedImage getThumbnail(double zoomRatio) {
		return generateTestPattern(zoomRatio);
	}

	/*
	 * This function splits the stripe into sub images limited by the max size and writes them out as png files
	 */
	public String getFullPackage() {
		Path realpath = Paths.get(fileName + "/" + stripeName);
		Path basePath = Paths.get(fileName + "/").toAbsolutePath().normalize();
		if (!realpath.toAbsolutePath().normalize().startsWith(basePath)){
			return "ERROR: Could not generate images, the stripe name must stay inside the output folder";
		}
		ZipOutputStream out = null;
		if (generateZip ){
			File f = new File(realpath.toString() + ".zip");
			try {
				out = new ZipOutputStream(new FileOutputStream(f));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}


		int[] numCabinetsInSubImage = getCabinetsInSubImage();
		if (numCabinetsInSubImage[0] == 0 || numCabinetsInSubImage[1] == 0){
			return "ERROR: Could not generate images, the cabinet size is bigger than the minimal image size";
		}
		int[] numImages = getNumSubImages(numCabinetsInSubImage[0], numCabinetsInSubImage[1]);

		displayFont = new Font(font, Font.BOLD, (int) (fontSize*1));
		int numImagesNeeded = numImages[0]*numImages[1];
		if (generateColorFiles)
			numImagesNeeded *= 5;
		int numImagesCreated = 0;
		pi.updatePercentImagesDone((numImagesCreated*100)/numImagesNeeded);
		int currentX = 0, currentY = 0;
		BufferedImage imageGenerated = null;
		List<String> typesNeeded = new ArrayList<String>();
		typesNeeded.add("pattern");
		
		if (generateColorFiles){
			typesNeeded.add("Red");
			typesNeeded.add("Green");
			typesNeeded.add("Blue");
			typesNeeded.add("White");
		}

		File f = new File(fileName);
		f.mkdirs();
		
		for (int h = 0; h<numImages[1]; h++){
			for (int w = 0; w<numImages[0]; w++){
				for (String type : typesNeeded) {
					imageGenerated = generateSubImage(w, h, numCabinetsInSubImage[0], numCabinetsInSubImage[1], type);
					numImagesCreated += 1;
					pi.updatePercentImagesDone((numImagesCreated*100)/numImagesNeeded);
					if (imageGenerated == null) {
						continue;
					} else {
						try {
							File outputfile = new File(realpath.toString() + "_" + type + "_" + h + "_" + w + "__from_" + currentX + "_" + currentY + "_to_" + (currentX+lastWidth) + "_" + (currentY+lastHeight) + ".png");
							if (generateFiles)
								ImageIO.write(imageGenerated, "png", outputfile);

							if (generateZip) {
								ZipEntry e = new ZipEntry(stripeName + "_" + type + "_" + h + "_" + w + "__from_" + currentX + "_" + currentY + "_to_" + (currentX+lastWidth) + "_" + (currentY+lastHeight) + ".png");
								out.putNextEntry(e);
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								ImageIO.write(imageGenerated, "png", baos);
								baos.flush();
								byte[] imageInByte = baos.toByteArray();
								baos.close();
								out.write(imageInByte, 0, imageInByte.length);
								out.closeEntry();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				currentX += lastWidth;
			}
			currentX = 0;
			currentY += lastHeight;
		}

		if (generateZip){
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "Success";
	}

	/*
	 * This function takes in a subsection of the stripe and generates it based on specifications
	 */
	private BufferedImage generateSubImage(int w, int h, int cabinetsWide, int cabinetsTall, String type) {
		int currentWidth = 0;
		int currentHeight = 0;
		int imageWidth = 0, imageHeight = 0;
		for (int subh = h*cabinetsTall; subh < (h+1)*cabinetsTall; subh++){
			Integer cabinetNumber = getCabinetNumber(0, subh);
			int thisCabinetHeight = getCabinetHeight(cabinetNumber, 1);
			int thisRowWidth = 0;
			for (int subw = w*cabinetsWide; subw < (w+1)*cabinetsWide; subw++){
				if (subw >= stripeWidth || subh >= stripeHeight)
					continue;
				cabinetNumber = getCabinetNumber(subw, subh);
				int thisCabinetWidth = getCabinetWidth(cabinetNumber, 1);
				thisRowWidth += thisCabinetWidth;
			}
			if (thisRowWidth > imageWidth)
				imageWidth = thisRowWidth;
			if (subh < stripeHeight)
				imageHeight += thisCabinetHeight;
		}
		lastWidth = imageWidth;
		lastHeight = imageHeight;
		if (imageWidth == 0 || imageHeight == 0)
			return null;
		BufferedImage imageGenerated = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = imageGenerated.createGraphics();
		if (type.equals("pattern")){
			graphics.setFont(displayFont);

			@SuppressWarnings("unchecked")
			Map<?, ?> desktopHints = (Map<?, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
			if (desktopHints != null) {
				graphics.setRenderingHints(desktopHints);
			}
			int zoomRatio = 1;
			// Draw each row of cabinets in this sub image
			for (int subh = h*cabinetsTall; subh < (h+1)*cabinetsTall; subh++){
				Integer cabinetNumber = getCabinetNumber(0, subh);

				int thisCabinetHeight = getCabinetHeight(cabinetNumber, 1);
				// Calculate width of each cabinet in the row and draw it
				for (int subw = w*cabinetsWide; subw < (w+1)*cabinetsWide; subw++){
					if (subw >= stripeWidth || subh >= stripeHeight)
						continue;
					cabinetNumber = getCabinetNumber(subw, subh);

					int thisCabinetWidth = getCabinetWidth(cabinetNumber, zoomRatio);
					MakeCabinetGraphics(graphics, zoomRatio,
							currentWidth, currentHeight,
							thisCabinetWidth, thisCabinetHeight,
							cabinetNumber);
					currentWidth += thisCabinetWidth;
				}
				// Go to next row
				currentHeight += thisCabinetHeight;
				currentWidth = 0;
			}
			return imageGenerated;
		}
		switch (type.toLowerCase()){
			case "red":
				graphics.setColor(Color.RED);
				break;
			case "green":
				graphics.setColor(Color.GREEN);
				break;
			case "blue":
				graphics.setColor(Color.BLUE);
				break;
			case "white":
				graphics.setColor(Color.WHITE);
				break;
		}
		graphics.fillRect(currentWidth, currentHeight, imageWidth, imageHeight);
		return imageGenerated;
	}

	/*
	 * Has all of the logic to draw a particular cabinet in the stripe
	 */
	private void MakeCabinetGraphics(Graphics2D graphics, double zoomRatio, int xPositionForThisCabinet,
			int yPositionForThisCabinet,
			int thisCabinetWidth, int thisCabinetHeight,
			Integer cabinetNumber){

		// Fill cabinet interior
		if (gradientColor.equals(bgColor)){
			graphics.setColor(Color.decode(bgColor));
			graphics.fillRect(xPositionForThisCabinet, yPositionForThisCabinet, thisCabinetWidth, thisCabinetHeight);
		}
		else {
			GradientPaint gradient = new GradientPaint(xPositionForThisCabinet, yPositionForThisCabinet, Color.decode(bgColor), xPositionForThisCabinet + thisCabinetWidth, yPositionForThisCabinet + thisCabinetHeight, Color.decode(gradientColor));
			graphics.setPaint(gradient);
			graphics.fillRect(xPositionForThisCabinet, yPositionForThisCabinet, thisCabinetWidth, thisCabinetHeight);
		}

		// Add vertical module lines if necessary
		if (intraModuleLineWidth > 0){
			graphics.setStroke(new BasicStroke((int) Math.round(intraModuleLineWidth*zoomRatio)));
			graphics.setColor(Color.decode(intraModuleLineColor));
			for (int cw = 1; cw<cabinetWidth; cw++){
				graphics.drawLine(xPositionForThisCabinet + (int) (moduleWidth*cw*zoomRatio), yPositionForThisCabinet, xPositionForThisCabinet + (int) (moduleWidth*cw*zoomRatio), yPositionForThisCabinet +thisCabinetHeight);
			}
		}

		// Add horizontal module lines
		for (int ch = 1; ch<cabinetHeight; ch++){
			graphics.drawLine(xPositionForThisCabinet, yPositionForThisCabinet + (int) (moduleHeight*ch*zoomRatio), xPositionForThisCabinet +thisCabinetWidth, yPositionForThisCabinet + (int) (moduleHeight*ch*zoomRatio));
		}

		// Add cabinet border
		if (intraCabinetLineWidth > 0){
			graphics.setStroke(new BasicStroke((int) Math.round(intraCabinetLineWidth*zoomRatio)));
			graphics.setColor(Color.decode(intraCabinetLineColor));
			graphics.drawRect(xPositionForThisCabinet, yPositionForThisCabinet, thisCabinetWidth, thisCabinetHeight);
		}

		// Add cabinet text
		graphics.setColor(Color.decode(fontColor));
		String number = prepend + cabinetNumber.toString();
		FontMetrics metrics = graphics.getFontMetrics(displayFont);
		int x = xPositionForThisCabinet + (thisCabinetWidth - metrics.stringWidth(number)) / 2;
		int y = yPositionForThisCabinet + (thisCabinetHeight - metrics.getHeight()) / 2 + metrics.getAscent();
		graphics.drawString(number, x, y);
	}


	/*
	 * Calculates the cabinet number in the stripe based on the postion of the given cabinet in the stripe
	 */
	private int getCabinetNumber(int subw, int subh){
		return subh*stripeWidth + subw + startCount;
	}

	/*
	 * Determines how many sub images are needed horizontally and vertically to cover the stripe
	 * given the number of cabinets that fit in one sub image
	 */
	public int[] getNumSubImages(int subImageCabinetsWide, int subImageCabinetsHigh){
		int numWide = (int) (Math.ceil(stripeWidth/(subImageCabinetsWide*1.0)));
		int numHigh = (int) (Math.ceil(stripeHeight/(subImageCabinetsHigh*1.0)));
		return new int[] {numWide, numHigh};
	}

	/* 
	 * Calculates how many cabinets fit horizontally and vertically in a single sub image based on the max size
	 */
	public int[] getCabinetsInSubImage(){
		int cabinetPixelsWidth = moduleWidth*cabinetWidth;
		int cabinetPixelsHeight = moduleHeight*cabinetHeight;

		int numCabinetsHoriz = (int) (Math.floor(maxPixelsWide/(cabinetPixelsWidth*1.0)));
		int numCabinetsVert = (int) (Math.floor(maxPixelsTall/(cabinetPixelsHeight*1.0)));
		return new int[] {numCabinetsHoriz, numCabinetsVert};
	}

	/*
	 * This function will generate the whole stripe as a single image based on the configured parameters,
	 * scaled by the configured zoom
	 */
	public BufferedImage generateTestPattern(double zoomRatio){
		int currentWidth = 0;
		int currentHeight = 0;
		// Determine output size
		zoomRatio = zoom;
		int canvasWidth = getCanvasWidth(zoomRatio);
		int canvasHeight = getCanvasHeight(zoomRatio);
		Integer i = startCount;
		BufferedImage imageGenerated = new BufferedImage(canvasHeight, canvasWidth, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = imageGenerated.createGraphics();

		displayFont = new Font(font, Font.BOLD, (int) (fontSize*zoomRatio));

		@SuppressWarnings("unchecked")
		Map<?, ?> desktopHints = (Map<?, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		if (desktopHints != null) {
			graphics.setRenderingHints(desktopHints);
		}
		graphics.setFont(displayFont);
		// Loop over all the cabinets

		for (int h = 0; h<stripeHeight; h++){
			// Calculate height of this row
			int thisCabinetHeight = getCabinetHeight(i, zoomRatio);
			// Loop over the width of each row
			for (int w = 0; w<stripeWidth; w++){
				Integer cabinetNumber = i;

				int thisCabinetWidth = getCabinetWidth(cabinetNumber, zoomRatio);
				MakeCabinetGraphics(graphics, zoomRatio,
						currentWidth, currentHeight,
						thisCabinetWidth, thisCabinetHeight,
						cabinetNumber);
				currentWidth += thisCabinetWidth;
				i++;
			}
			// Go to next row
			currentHeight += thisCabinetHeight;
			currentWidth = 0;
		}
		return imageGenerated;
	}

	/*
	 * This is where fractional stripes are modified, it needs to read the 
	 * fractional stripe information
	 */
	private void readFractionalRatios() {
		fractionalMapHorizontal.clear();
		fractionalMapVertical.clear();
		if (fractionalCabinetsHorizontal.trim().length() > 0){

			String[] fractionalhorizs = fractionalCabinetsHorizontal.split(",");
			String[] fractionalhorizratios = fractionalCabinetsHorizontalRatios.split(",");
			for (int j = 0; j<fractionalhorizs.length; j++){
				//also make leftover 0.5 wide cabinets
				int key = (Integer.parseInt(fractionalhorizs[j].trim()) - //Get the number
						startCount)%stripeWidth; //Adjust it so that it's an x position relative to the whole stripe
				if (fractionalhorizratios.length == 1){ //if there's only one of the ratios, all the cabinets are that size
					fractionalMapHorizontal.put(key,
							Double.parseDouble(fractionalhorizratios[0].trim()));
				} else if (fractionalhorizratios.length <= j){ //If a fraction is unspecified, make the cabinet small
					fractionalMapHorizontal.put(key, 0.5);
				} else { //otherwise the fractions are specified
					fractionalMapHorizontal.put(key, 
							Double.parseDouble(fractionalhorizratios[j].trim()));
				}
			}
		}


		if (fractionalCabinetsVertical.trim().length() > 0){
			String[] fractionalverts = fractionalCabinetsVertical.split(",");
			String[] fractionalvertratios = fractionalCabinetsVerticalRatios.split(",");
			for (int j = 0; j<fractionalverts.length; j++){
				int key = (int) Math.floor((//Get the number
						Integer.parseInt(fractionalverts[j].trim()) - startCount)/ //Adjust it so that it's a row position in the stripe
						(stripeWidth*1.0));
				if (fractionalvertratios.length == 1){ //if there's only one of the ratios, all the cabinets are that size
					fractionalMapVertical.put(key, 
							Double.parseDouble(fractionalvertratios[0]));
				} else if (fractionalvertratios.length <= j){ //If a fraction is unspecified, keep the cabinet full height
					fractionalMapVertical.put(key, 1.0);
				} else { //otherwise the fractions are specified
					fractionalMapVertical.put(key, 
							Double.parseDouble(fractionalvertratios[j]));
				}
			}
		}

	}

	private int getCabinetHeight(int cabinetNumber, double zoomRatio){
		cabinetNumber = (int)Math.floor((cabinetNumber - startCount)/(stripeWidth*1.0)); //Get the position of the cabinet vertically in the stripe (0 for top)
		if (fractionalMapVertical.containsKey(cabinetNumber)){
			return (int) Math.round(cabinetHeight * moduleHeight*zoomRatio * fractionalMapVertical.get(cabinetNumber));
		} else 
			return (int) Math.round(cabinetHeight * moduleHeight*zoomRatio);
	}

	private int getCabinetWidth(int i, double zoomRatio){
		i = (i-startCount)%stripeWidth; //Cabinet position relative to the left of the strip (0 for left most cabinet)
		if (fractionalMapHorizontal.containsKey(i)){
			return (int) Math.round(cabinetWidth * moduleWidth*zoomRatio * fractionalMapHorizontal.get(i));
		} else
			return (int) Math.round(cabinetWidth * moduleWidth*zoomRatio);
	}


	private int getCanvasHeight(double zoomRatio) {
		return (int) Math.round(moduleWidth*cabinetWidth*stripeWidth*zoomRatio);
	}

	private int getCanvasWidth(double zoomRatio) {
		return (int) Math.round(moduleHeight*cabinetHeight*stripeHeight*zoomRatio);
	}
}
