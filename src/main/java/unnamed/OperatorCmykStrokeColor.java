/*
 * Handles a stroking-colour operator by making the DeviceCMYK colour space from the current
 * resources the stroking space, then passing the operand list to the inherited stroking-colour
 * processing.
 */
package unnamed;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.MissingResourceException;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColorSpace;

import java.util.List;

public class OperatorCmykStrokeColor extends StrokingColorOperator {

    @Override
    public String getOperatorName() {
        return "";
    }

    @Override
    public void process(ContentEngine contentEngine, List<COSBase> list) throws MissingResourceException, ProcessingException2 {
        PDColorSpace cs = context.getResources().getColorSpace(COSName.DEVICECMYK);
        context.getGraphicsState().setStrokingColorSpace(cs);
        // Runs after the colour space is set, so the inherited step sees DeviceCMYK in place.
        super.process(contentEngine, list);
    }
}
