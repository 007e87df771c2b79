/*
 * Holds the attribute, foreground and background codes of one console text style and combines them
 * into an escape code through the jcdp Ansi helper. A set of ready-made styles is offered as
 * shared constants.
 */
package com.belraro.cli.reports.console;

import com.diogonunes.jcdp.color.api.Ansi;
import com.diogonunes.jcdp.color.api.Ansi.Attribute;
import com.diogonunes.jcdp.color.api.Ansi.BColor;
import com.diogonunes.jcdp.color.api.Ansi.FColor;

public class ReportStyleConfig {
    private String attributeCode;
    private String foregroudColorCode;
    private String backgroundColorCode;
    
    /**
     * Most codes come from the library's Attribute, FColor and BColor enums, with literal code
     * strings used where no enum constant is taken. Each severity has two styles: the plain name
     * sets a background colour as well, while its _FG variant sets only the text colour and leaves
     * the background as NONE.
     */
    public static final ReportStyleConfig
    	PLAIN = new ReportStyleConfig(Attribute.NONE.getCode(), FColor.NONE.getCode(), BColor.NONE.getCode()),
    	SUBHEADER = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.NONE.getCode(), BColor.NONE.getCode()),
    	INFOLINK = new ReportStyleConfig(Attribute.NONE.getCode(), "94", BColor.NONE.getCode()),
    	CRITICAL_SEVERITY = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.WHITE.getCode()  , "101"),
    	CRITICAL_SEVERITY_FG = new ReportStyleConfig(Attribute.BOLD.getCode(), "91"  , BColor.NONE.getCode()),
    	HIGH_SEVERITY = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.WHITE.getCode()  , BColor.RED.getCode()),
    	HIGH_SEVERITY_FG = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.RED.getCode()  , BColor.NONE.getCode()),// red
    	MEDIUM_SEVERITY = new ReportStyleConfig(Attribute.BOLD.getCode(), "97", BColor.YELLOW.getCode()),
    	MEDIUM_SEVERITY_FG = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.YELLOW.getCode(), BColor.NONE.getCode()),
    	LOW_SEVERITY = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.WHITE.getCode(), BColor.BLUE.getCode()),
    	LOW_SEVERITY_FG = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.BLUE.getCode(), BColor.NONE.getCode()),
    	LANG_HIGHLIGHT = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.CYAN.getCode(), BColor.NONE.getCode()),
    	TITLE = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.NONE.getCode(), BColor.NONE.getCode()),
		DOUBLY_UNDERLINE = new ReportStyleConfig("21", FColor.NONE.getCode(), BColor.NONE.getCode()),
		SLOW_BLINKING_RED_TEXT = new ReportStyleConfig("5", FColor.RED.getCode(), BColor.NONE.getCode()),
		BOLD_RED = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.RED.getCode(), BColor.NONE.getCode()),
		BOLD_YELLOW = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.YELLOW.getCode(), BColor.NONE.getCode()),
		BOLD_GREEN = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.GREEN.getCode(), BColor.NONE.getCode()),
		BOLD_GRAY = new ReportStyleConfig(Attribute.BOLD.getCode(), FColor.WHITE.getCode(), BColor.NONE.getCode()),
		BOLD = new ReportStyleConfig(Attribute.BOLD.getCode(), "97", BColor.NONE.getCode());
    
    
    /**
     * Each argument may be a library enum code or a literal code string; all three are stored as
     * given, with no checking.
     */
    public ReportStyleConfig(String attrCo, String foreColCo, String backColCo) {
        attributeCode = attrCo;
        foregroudColorCode = foreColCo;
        backgroundColorCode = backColCo;
    }
    
    
    public String getAttributeCode() {
        return attributeCode;
    }
    
    
    public String getForegroudColorCode() {
        return foregroudColorCode;
    }
    
    
    public String getBackgroundColorCode() {
        return backgroundColorCode;
    }
    
    
    /**
     * Builds the code from the three stored values on every call instead of caching it, so any
     * number of strings can share one style object.
     */
    public String ansiStyleCode() {
        return Ansi.generateCode(attributeCode, foregroudColorCode, backgroundColorCode);
    }
}
