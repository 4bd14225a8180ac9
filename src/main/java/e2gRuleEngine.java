/*
 * Runs a certainty-factor consultation as a Swing applet: it loads a text knowledge base of rules,
 * prompts and goals from a URL, asks the user for missing values and shows results and
 * explanations as HTML. Start leads actionPerformed through loadKnowledgeBase, resetConsultation
 * and processGoalStack, which evaluates rules via evaluateRule, evaluatePremise and assignValue
 * and stops when showPromptScreen asks something; Submit stores the answer and resumes until the
 * goal stack empties. The methods share index-linked tables sized on the first paint, which must
 * happen before any start. Public methods let the page read values, preset them while phase is
 * "0", and restart.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.html.parser.ParserDelegator;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The applet is its own ActionListener: every action button, and the unseen trigger field made by
 * restartE2g, registers this object, and actionPerformed tells the sources apart by comparing the
 * event source against the fields.
 */
public class e2gRuleEngine extends JApplet
    implements ActionListener
{
    /**
     * Trace, dump, analysis and error text is appended here. Most writes are guarded by
     * debugEnabled or traceEnabled, but dumpKnowledgeBase and showAnalysis append without a guard.
     */
    public JTextArea     debugArea;
    /**
     * traceOnButton is placed in errorPanel when a knowledge base fails to load while debugEnabled
     * is set.
     */
    public JButton       dumpButton,
                         analyzeButton,
                         traceOffButton,
                         closeButton,
                         traceOnButton;
    /**
     * Metrics of the Label font held in UIManager, taken on the first paint and again after each
     * load because PROMPTSIZE can change the font size; truncateLabel and findLineBreak use them
     * to fit text into panelWidth.
     */
    private FontMetrics  fontMetrics;
    /**
     * initPending stays true until paint has built the start screen and the tables.
     * skipResultPage, set by restartE2g, suppresses the results page when the goal stack empties.
     * backwardMode comes from REFLAG (default TRUE) and selects goal-driven evaluation; when it is
     * false, values that reach minConfidence are chained forward into the rules that use them.
     */
    private boolean initPending      = true,
                    verboseLog       = false,
                    skipResultPage   = false,
                    backwardMode     = true;
    /**
     * knowledgeBaseUrl is resolved against the page's document base when loading. An empty
     * kbEncoding means the encoding is taken from a byte-order mark, falling back to US-ASCII. A
     * disclaimer that is not blank is shown in an accept/exit dialog after each load. infoLinkUrl
     * is the INFOLINK page of the prompt on screen; empty means no info button.
     */
    private String knowledgeBaseUrl,
        appTitle,
        appSubtitle,
        dialogFont,
        monoFont,
        disclaimer   = "",
        infoLinkUrl  = "",
        kbEncoding;
    String htmlEncoding;
    /**
     * currentLine is the knowledge-base line being tokenized and is echoed with a caret when
     * loading fails. phase is the code handed to the JavaScript callback: "0" while starting, "1"
     * once goals are processed, then "2" submit, "3" why-ask, "4" return, "5" explain, "6" restart
     * and "7" finish; loadValue accepts values only while it is "0".
     */
    private String currentLine  = null,
        pendingToken = null,
        phase        = "";
    /**
     * charsRead counts the characters readLine consumed; zero at the end of a load means nothing
     * was read and the load ends with 800. columnIndex is nextToken's position in currentLine and
     * is reset to 0 by readLine. lineNumber counts ended lines for error reports. baseAttrCount is
     * the attribute count before the first MAXVALS copies, -1 until known, and bounds the scans in
     * showAnalysis.
     */
    private int charsRead,
        columnIndex,
        lineNumber,
        baseAttrCount = -1;
    /**
     * Set by nextToken: true when the last token was enclosed in double quotes, single quotes,
     * brackets or braces. The parsers check it to require quoted attribute names and to tell a
     * string value from a number or True/False.
     */
    private boolean quotedToken;
    /**
     * debugEnabled comes from the DEBUG parameter or a PARAM line and opens the developer window;
     * traceEnabled gates the step-by-step trace lines written during evaluation; wrapWords is read
     * from WORDWRAP.
     */
    public boolean debugEnabled = false,
                   traceEnabled = false,
                   wrapWords    = false;
    /**
     * promptFirst, from PROMPTFIRST, makes processGoalStack ask a promptable attribute before
     * trying its rules rather than after them. hideUndetermined is set by a NOSHOW line without a
     * name and drops the "could not be determined" lines from the results page.
     */
    private boolean promptFirst      = false,
                    hideLogo         = false,
                    hideUndetermined = false;
    /**
     * Percentage a slot's confidence must reach to count as a fact; 80 unless a MINCF line sets
     * it. Most checks use greater-or-equal, while isEliminated requires strictly more.
     */
    private float minConfidence;
    /**
     * Screen colours, set from BGCOLOR, PROMPTCOLOR and TITLECOLOR parameters, PARAM lines or
     * resetColors; screens pick them up when they are built.
     */
    private Color bgColor     = Color.white,
                  promptColor = Color.black,
                  titleColor  = Color.black;
    /**
     * Point size for the UIManager fonts. PROMPTSIZE defaults to 11, a non-numeric value also
     * gives 11, and "0" keeps the size already in place.
     */
    private int promptFontSize = 0;
    /**
     * Created the first time debugging is enabled and reused afterwards; destroy hides it.
     */
    private JFrame debugFrame  = null;

    // Swing components
    private JPanel       buttonPanel       = new JPanel();
    public JPanel        errorPanel        = new JPanel();
    JPanel               bottomPanel       = new JPanel();
    private JPanel       mainPanel         = new JPanel(),
                         startPanel        = new JPanel(),
                         promptPanel,
                         confidencePanel;
    JEditorPane          resultEditor,
                         infoEditor;
    private JComboBox    goalCombo;
    private JButton      explainButton,
                         startButton,
                         submitButton,
                         whyAskButton,
                         goBackButton,
                         reviewGoalButton;
    JButton              restartButton;
    private JButton      returnButton;
    JButton              finishButton;
    private JButton      infoButton;
    private JLabel       textLabel,
                         titleLabel        = new JLabel(),
                         subtitleLabel     = new JLabel();
    /**
     * Controls of the prompt on screen, rebuilt by showPromptScreen and read back by the Submit
     * branch of actionPerformed: choiceButtons for MULTCHOICE, FORCEDCHOICE and YESNO, checkBoxes
     * for ALLCHOICE. optionCount and choiceCount first hold the prompt's end index and are then
     * replaced by the number of controls actually shown.
     */
    private ButtonGroup  choiceGroup;
    private JCheckBox    checkBoxes[];
    private int          optionCount;
    private JRadioButton choiceButtons[];
    private int          choiceCount;
    private JLabel       confidenceLowLabel;
    /**
     * Six radio buttons standing for 50 to 100 percent; the selected index i gives a factor of 50
     * + 10 * i, so the fourth button means 80.
     */
    private ButtonGroup  confidenceGroup;
    private JRadioButton confidenceButtons[];
    private JLabel       confidenceHighLabel;
    private JComboBox    choiceCombo;
    /**
     * answerField serves NUMERIC and TEXT prompts. triggerField is an unseen text field made by
     * restartE2g; firing its action event runs the same start branch as startButton.
     */
    private JTextField   answerField,
                         triggerField;
    /**
     * Rejected numeric input wrapped in question marks, shown in the field when the prompt is
     * redrawn; cleared once a valid number is accepted.
     */
    private String       invalidInput;
    /**
     * Limits from a NUMERIC prompt's two extra value lines; both 0 means no range check.
     */
    private double       numericMin,
                         numericMax;
    /**
     * Usable width measured on the first paint; prompt lines, choice labels and combo entries are
     * fitted to it.
     */
    private int          panelWidth;
    /**
     * Name of the page's JavaScript function from JSFUNCTION; when set, it is called with the
     * current phase after most actions.
     */
    String               jsCallback;

    // Knowledge base tables
    private GridSize       goalStack[];
    /**
     * Rules as read: label, logic ('A' for AND, 'O' for OR, 'U' for a single premise), the runs of
     * premises and conclusions they own, and per consultation a status ('U', 'T', 'F' or 'X') and
     * scale, the CF the rule was settled at.
     */
    private LabelBox       rules[];
    /**
     * Premises in file order, each rule owning a consecutive run. A premise holds its attribute
     * index, an operator character, its comparand and a run of alternatives kept in values.
     */
    private Token          premises[];
    /**
     * Conclusions of THEN and DEFAULT lines alike, stored as Attribute objects: attrIndex names
     * the target, key, truthValue or numberValue hold the value, and factor is the CF given with
     * @, 100 when none.
     */
    private Attribute      conclusions[];
    /**
     * Attribute slots. A MAXVALS attribute owns several slots with one name, linked through
     * nextSlot from the first, which findOrAddAttr returns. Each slot carries its value,
     * confidence, flags, saved prompt answer and its own premise and conclusion link lists.
     */
    private RenderOptions  attributes[];
    /**
     * Prompts: symbol is the mode's first letter (Y, M, F, A, C, N or T), start and end locate its
     * lines in values, elimAttr is the ELIM attribute or -1, and askConfidence shows the
     * confidence row.
     */
    private ParseState     prompts[];
    /**
     * Pool of list nodes, up to 4000. Each names a rule and the next node, and its scale records
     * the CF that rule used or produced for the slot owning the list, which attrExplanation reads.
     */
    private Viewport       ruleLinks[];
    /**
     * String pool: each prompt's text followed by its choices, and the alternative values of ':'
     * and 'x' premises.
     */
    private String         values[];
    /**
     * goalIndices holds the GOAL attributes in file order, up to 20; resetConsultation copies them
     * onto the goal stack. unknownAttrs collects, for the rule evaluated last, the attributes of
     * premises still unknown, and its first entry becomes the next goal.
     */
    private int            goalIndices[],
                           unknownAttrs[];
    /**
     * Names of attributes at or above minConfidence, sorted and with repeats removed, offered in
     * the explain combo; rebuilt by showPage.
     */
    private String         goalNames[];
    /**
     * Slots already explained during one explanation, so attrExplanation prints a short note
     * instead of repeating them.
     */
    private int            explainedAttrs[];
    /**
     * infoLinks rows hold attribute name, value and target. INFOLINK rows have an empty value and
     * name the prompt's info page; HYPERLINK and JSHYPERLINK rows turn a result value into a link.
     * formats rows hold an attribute name and a String.format pattern.
     */
    private String         infoLinks[][],
                           formats[][];
    /**
     * Attribute slots in the order they were answered; the Go Back list shows their prompts, and
     * resetConsultation(true) restores their answers.
     */
    private int            askedAttrs[];
    /**
     * Answers gathered by the Go Back branch and used once by showPromptScreen to preselect its
     * controls.
     */
    private Attribute      previousAnswers[];
    private int            goalTop,
                           ruleCount,
                           premiseCount,
                           conclusionCount,
                           attrCount,
                           promptCount,
                           valueCount,
                           linkCount,
                           goalCount,
                           unknownCount,
                           goalNameCount,
                           explainedCount,
                           infoLinkCount,
                           formatCount,
                           askedCount,
                           previousCount;
    /**
     * Default interface words. TRANSLATE lines replace them, so screens built after loading show
     * the new text.
     */
    private String submitLabel    = "Submit",
                   goBackLabel    = "Go Back",
                   explainLabel   = "Explain",
                   whyAskLabel    = "Why ask?",
                   restartLabel   = "Restart",
                   returnLabel    = "Return",
                   exitLabel      = "Exit",
                   acceptLabel    = "Accept",
                   disclaimerTitle       = "Disclaimer",
                   kbLabel        = "Knowledge base:",
                   noResponseLabel       = "I don't know/would rather not answer",
                   lowConfidenceLabel    = "Very uncertain (50%)",
                   highConfidenceLabel   = "Very certain (100%)",
                   yesLabel       = "yes",
                   noLabel        = "no",
                   falseLabel     = "false",
                   resultsHeading = "FINAL RESULTS:",
                   minConfidenceLabel    = "Minimum confidence factor for accepting a value as a fact:",
                   notDeterminedText     = "could not be determined",
                   isResultText   = "is:",
                   withText       = "with",
                   confidenceSuffix      = "% confidence",
                   allConclusionsLabel   = "all conclusions",
                   valueLabel     = "Value",
                   ofText         = "of",
                   ruleFiredText  = "Rule below fired at CF=",
                   assignedValueText     = "and assigned the value",
                   toFindText     = "To find",
                   valueForText   = "a value for",
                   neededText     = "is needed to try this rule:",
                   ruleHeading    = "RULE:",
                   ifText         = "If",
                   thenText       = "Then",
                   andText        = "and",
                   orText         = "or",
                   isText         = "is",
                   lessThanText   = "is less than",
                   lessOrEqualText       = "is less than or equal to",
                   greaterThanText       = "is greater than",
                   greaterOrEqualText    = "is greater than or equal to",
                   isNotText      = "is not",
                   valueForPrompt = "A value for:",
                   oneOfText      = "one of the values of",
                   noneOfText     = "none of the values of",
                   determinedText = "has been determined",
                   notYetDeterminedText  = "has not yet been determined",
                   wasInputText   = "was input with",
                   determinedLabel       = "Determined",
                   determinedOneOfText   = "Determined one of the values of",
                   isLabel        = "is",
                   fromText       = "from:",
                   defaultedText  = "was set by default with",
                   multiSourceText       = "Multi-source confidence calculation for",
                   clickLinkHint  = "<b>Click underlined text to link to more information</b>",
                   selectPromptHint      = "Select PROMPT to reissue, then press \"Go Back\"",
                   allEliminatedText     = "eliminated all responses, click submit",
                   directPromptText      = "has been directly requested by a prompt",
                   countLabel     = "COUNT",
                   previouslyExplainedText  = "was previously explained";

    /**
     * Counts every slot, MAXVALS copies included, so 1 to this count are the indexes the indexed
     * accessors accept.
     */
    public int getAttrCount()
    {
        return attrCount;
    }

    /**
     * Indexes are 1-based here and in the other indexed accessors; 0 or an index past attrCount
     * gives the empty string.
     */
    public String getAttrName( int indexParam )
    {
        if ( indexParam > 0 && indexParam <= attrCount )
            return attributes[ indexParam - 1 ].name;

        return "";
    }

    /**
     * The name is matched without case and not added; an unknown name gives 0, otherwise the
     * MAXVALS count, which findOrAddAttr starts at 1.
     */
    public int getMaxVals( String name )
    {
        int indexParam;

        if (( indexParam = findOrAddAttr( name, false )) < 0 )
            return 0;

        return attributes[ indexParam ].maxValues;
    }

    /**
     * Returns the value's text only when the slot has reached minConfidence; with MINCF 80, a slot
     * at 75 gives "".
     */
    public String getAttrValue( int indexParam )
    {
        if ( indexParam > 0 && indexParam <= attrCount && attributes[ indexParam - 1 ].confidence >= minConfidence )
            return attrValueString( indexParam - 1 );

        return "";
    }

    /**
     * countParam selects the slot: 1 is the first, 2 the one reached by following nextSlot once. A
     * count of 1 or less gives the first slot; a count past the end of the chain, or a slot below
     * minConfidence, gives "".
     */
    public String getAttrValue( String name, int countParam )
    {
        int indexParam;

        if (( indexParam = findOrAddAttr( name, false )) < 0 )
            return "";

        for ( int tempInt = 0; tempInt < countParam - 1; tempInt++ )
            if (( indexParam = attributes[ indexParam ].nextSlot ) == -1 )
                return "";

        if ( attributes[ indexParam ].confidence < minConfidence )
            return "";

        return attrValueString( indexParam );
    }

    /**
     * Returns the raw confidence whether or not it meets minConfidence; 0 for an index out of
     * range.
     */
    public float getAttrCF( int indexParam )
    {
        if ( indexParam > 0 && indexParam <= attrCount )
            return( attributes[ indexParam - 1 ].confidence );

        return 0;
    }

    /**
     * Walks the chain like the string getter but returns the confidence unfiltered, 0 when the
     * name or the slot does not exist.
     */
    public float getAttrCF( String name, int countParam )
    {
        int indexParam;

        if (( indexParam = findOrAddAttr( name, false )) < 0 )
            return 0;

        for ( int tempInt = 0; tempInt < countParam - 1; tempInt++ )
            if (( indexParam = attributes[ indexParam ].nextSlot ) == -1 )
                return 0;

        return( attributes[ indexParam ].confidence );
    }

    /**
     * Gives the 1-based table index of the countParam-th slot, or 0 when it does not exist, for
     * use with the indexed getters.
     */
    public int getAttrIx( String name, int countParam )
    {
        int indexParam;

        if (( indexParam = findOrAddAttr( name, false )) < 0 )
            return 0;

        for ( int tempInt = 0; tempInt < countParam - 1; tempInt++ )
            if (( indexParam = attributes[ indexParam ].nextSlot ) == -1 )
                return 0;

        return indexParam + 1;
    }

    /**
     * 1-based index of the slot on top of the goal stack, which is the attribute being prompted
     * for while a prompt screen is up; 0 when the stack is empty.
     */
    public int getGoalAttr()
    {
        if ( goalTop > -1 )
            return goalStack[ goalTop ].attr + 1;

        return 0;
    }

    /**
     * Lets the page preset a value. It is accepted only while phase is "0", which actionPerformed
     * keeps from the load until just after the callback that follows resetConsultation, so values
     * set from that callback survive into goal processing. Returns -1 on rejection, 0 on success.
     */
    public int loadValue( String name, String textParam, float factionParam )
    {
        Attribute hold = new Attribute( this );

        if ( !phase.equals( "0" ))
            return -1;

        int indexParam = findOrAddAttr( name, false );

        if ( indexParam < 0 )
            return -1;

        if ( textParam.length() == 0 )
            return -1;

        // Text is converted by the slot type: TRUE or FALSE in any case for booleans, a trimmed
        // number for numerics, the text itself for strings. An attribute still of type 'U' gets no
        // typed value but is still passed to assignValue.
        switch ( attributes[ indexParam ].type )
        {
        case 'B':

            if ( textParam.equalsIgnoreCase( "TRUE" ))
                hold.truthValue = true;
            else if ( textParam.equalsIgnoreCase( "FALSE" ))
                hold.truthValue = false;
            else
                return -1;

            break;

        case 'N':

            try
            {
                hold.numberValue = Double.valueOf( textParam.trim());
            }
            catch ( NumberFormatException numberFormatException )
            {
                return -1;
            }

            break;

        case 'S':
            hold.key = textParam;
            break;

        default:
            break;
        }

        // factParam 100 makes the stored confidence equal factionParam; loading the same value
        // twice combines the two, so 60 and then 50 give 80.
        hold.factor = factionParam;
        Counter counter = new Counter( this, indexParam );
        assignValue( counter, hold, 100 );
        // Marks the value as input, so explanations report it as entered at this confidence.
        // counter.value is the slot that was filled or matched, and stays at the first slot when
        // the value replaced another.
        attributes[ counter.value ].promptedConfidence = factionParam;
        return 0;
    }

    /**
     * Reloads from urlParam by firing triggerField, which actionPerformed treats like Start. The
     * table counts, MINCF and the detected encoding are reset so loading sets them again;
     * skipParam suppresses the results page.
     */
    public int restartE2g( String urlParam, boolean skipParam )
    {
        knowledgeBaseUrl = urlParam;
        goalTop          = -1;
        ruleCount        = 0;
        premiseCount     = 0;
        conclusionCount  = 0;
        attrCount        = 0;
        promptCount      = 0;
        askedCount       = 0;
        valueCount       = 0;
        linkCount        = 0;
        infoLinkCount    = 0;
        formatCount      = 0;
        baseAttrCount    = -1;
        // The default threshold is restored so a knowledge base without MINCF starts at 80 again.
        minConfidence    = 80;
        // Reread because a load replaces an empty setting with the detected encoding.
        kbEncoding       = getParameterOrDefault( "KBENCODING", "" );
        // A fresh field with this applet as listener is made on each call; postActionEvent
        // notifies listeners at once, so the load and the first goal processing run inside this
        // call.
        triggerField     = new JTextField();
        skipResultPage   = skipParam;
        triggerField.addActionListener( this );
        triggerField.postActionEvent();
        return 0;
    }

    /**
     * Each argument is six hex digits with an optional '#'; an invalid one keeps the present
     * colour. Only screens built afterwards show the change.
     */
    public int resetColors( String bg, String prompt, String title )
    {
        bgColor     = parseHexColor( bg, bgColor );
        promptColor = parseHexColor( prompt, promptColor );
        titleColor  = parseHexColor( title, titleColor );
        return 0;
    }

    public int setAppTitle( String title )
    {
        appTitle = title;
        return 0;
    }

    /**
     * Dispatches on the event source. Branches that advance the consultation call
     * processGoalStack, which runs until a prompt screen is shown or the goal stack is empty.
     * Branches that fall through reach the common tail, which shows the results when the stack is
     * empty, reports phase to the JavaScript callback and repaints; explain, load errors and the
     * info page return before it.
     */
    public void actionPerformed( ActionEvent eventParam )
    {
        // Holds the last return code; values above 100 are errors.
        int j = 0;
        String k = "";
        String jsArgs[] = new String[ 1 ];
        // Collects the answer being submitted before assignValue stores it.
        Attribute hold = new Attribute( this );
        Object objectA = eventParam.getSource();

        if ( objectA == startButton || objectA == triggerField )
        {
            // Phase "0" lasts through the load and the reset, which is the window in which
            // loadValue accepts values.
            phase = "0";

            // The developer window is built once and reused on later starts.
            if ( debugEnabled && debugFrame == null )
                debugFrame = new DebugWindow( this,
                        "KNOWLEDGE BASE DEVELOPER'S OUTPUT" );

            // A load code above 100 stops everything: the status bar and the title show it and the
            // action buttons are removed.
            if (( j = loadKnowledgeBase()) > 100 )
            {
                getAppletContext().showStatus( "ERROR " + j + ": " +
                        "Must Quit!" );
                titleLabel.setText( "ERROR " + j + ": " +
                        "Must Quit!" );
                subtitleLabel.setText( "" );
                buttonPanel.removeAll();
                validate();

                if ( debugEnabled )
                {
                    // The report gives the line number and the 1-based column before which
                    // tokenizing stopped, then the line itself.
                    debugArea.append( "ERROR " + j + ": " +
                        "found on line" + " " +
                        lineNumber + " " + "(below) before character" +
                            " " +
                        ( columnIndex + 1 ) + "\n" + currentLine + "\n" );

                    if ( currentLine != null )
                    {
                        // Mark the column where parsing stopped
                        debugArea.append( currentLine.substring( 0, columnIndex ));
                        debugArea.append( "^" );
                    }

                    // After a failed load the error panel holds just the trace button.
                    errorPanel.removeAll();
                    errorPanel.add( traceOnButton );
                }

                return;
            }

            // A disclaimer that is not blank must be accepted; choosing the second option, Exit,
            // leaves the applet showing "Must Quit!" with no buttons.
            if ( disclaimer.trim().length() > 0 )
            {
                Object options[] = { acceptLabel, exitLabel };

                if ( JOptionPane.showOptionDialog( this,
                    disclaimer, disclaimerTitle, JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[ 0 ] )
                        == 1 )
                {
                    titleLabel.setText( "Must Quit!" );
                    subtitleLabel.setText( "" );
                    buttonPanel.removeAll();
                    validate();
                    return;
                }
            }

            // Clears all values and statuses, zeroes askedCount and loads the GOAL attributes onto
            // the stack with the last GOAL on top.
            resetConsultation( false );
            // The callback sees phase "0" after the reset, so values it sets through loadValue
            // survive into goal processing.
            jsArgs[ 0 ] = phase;

            if ( jsCallback != null )
                callJavaScript( jsCallback, jsArgs );

            phase = "1";

            if ( debugEnabled )
            {
                debugArea.append( "\n" + knowledgeBaseUrl + " " +
                        "STARTING NEW CONSULTATION WITH THE FOLLOWING GOAL(S):" +
                        "\n" );

                // Goals are listed from the bottom of the stack to the top.
                for ( int tempInt = 0; tempInt <= goalTop; tempInt++ )
                    debugArea.append( ">" +
                        attributes[ goalStack[ tempInt ].attr ].name + "\n" );

                debugArea.append( "Minimum confidence factor for accepting a value as a fact: " +
                    minConfidence + "%\n" );
            }

            // Runs the consultation until a prompt is shown or no goals remain; the tail then
            // shows the results if the stack is empty.
            if (( j = processGoalStack()) > 100 )
            {
                getAppletContext().showStatus( "ERROR" + j + " " +
                        "Must Quit!" );

                if ( debugEnabled )
                    debugArea.append( "ERROR" + j + " " + "Must Quit!" );

                return;
            }
        }
        else if ( objectA == submitButton )
        {
            // Submit stores the answer for the slot on top of the goal stack, which is the one
            // showPromptScreen was built for, then resumes goal processing.
            phase = "2";

            // Factor from the confidence row: the first selected button i gives 50 + 10 * i.
            // showPromptScreen preselects the last button, so the factor is 100 when the row is
            // hidden or untouched.
            for ( int tempInt = 0; tempInt < 6; tempInt++ )
                if ( confidenceButtons[ tempInt ].isSelected())
                {
                    hold.factor = 50 + ( ( ( float )tempInt ) * 10 );
                    break;
                }

            // The goal may be a MAXVALS copy; looking it up by name gives the first slot, where
            // assignValue begins its search of the chain.
            int tempInt = findOrAddAttr( attributes[
                    goalStack[ goalTop ].attr ].name, false );
            // Recorded for Go Back; the numeric error paths below undo this before redrawing the
            // prompt.
            askedAttrs[ askedCount ] = tempInt;
            askedCount++;
            int promptIndex = attributes[ tempInt ].promptIndex;
            char tempChar;

            // YESNO, MULTCHOICE, FORCEDCHOICE and ALLCHOICE share one pass over the choices.
            if (( tempChar = prompts[ promptIndex ].symbol ) ==
                    'M' || tempChar == 'F' || tempChar == 'A' || tempChar == 'Y' )
            {
                // start indexes the prompt text in values and end counts its lines, text included,
                // so choice i is values[start + i + 1] for i below end - 1. MULTCHOICE adds a No
                // response button at position end - 1, so its limit is end; FORCEDCHOICE and
                // ALLCHOICE have none; YESNO has three buttons. A MULTCHOICE with three choices
                // has end 4 and four buttons.
                int tempInt2 = prompts[ promptIndex ].start;
                int tempInt3 = prompts[ promptIndex ].end;
                int choiceLimit = ( tempChar != 'A' && tempChar != 'F' ) ? tempInt3 : tempInt3 - 1;

                if ( tempChar == 'Y' )
                    choiceLimit = 3;

                // Position among the controls actually shown; eliminated choices get no control,
                // while tempInt6 counts every choice.
                int tempInt5 = 0;

                for ( int tempInt6 = 0; tempInt6 < choiceLimit; tempInt6++ )
                    if ( !isEliminated( promptIndex, tempInt6 ))
                    {
                        if ( tempChar == 'A' )
                            hold.key = noResponseLabel;

                        // ALLCHOICE reads check boxes, and each checked one assigns its own value,
                        // filling further slots; the other modes read the one selected radio
                        // button.
                        if (( tempChar == 'A' && checkBoxes[ tempInt5 ].isSelected()) ||
                                ( tempChar != 'A' && choiceButtons[ tempInt5 ].isSelected()))
                        {
                            // For YESNO the button's label becomes the key and its truth is
                            // whether that label equals the yes word, ignoring case. For other
                            // modes, position end - 1 is the added No response button.
                            if ( tempChar == 'Y' )
                                hold.key = choiceButtons[ tempInt6 ].getText();
                            else if ( tempInt6 == tempInt3 - 1 )
                                hold.key = noResponseLabel;
                            else
                                hold.key = values[ tempInt2 + tempInt6 + 1 ];

                            // The search starts at the first slot; assignValue fills an empty or
                            // matching slot, or replaces the weakest when the new factor beats it.
                            Counter counter = new Counter( this, tempInt );

                            // No response assigns nothing, leaving the attribute to its rules or
                            // default.
                            if ( !hold.key.equalsIgnoreCase(
                                    noResponseLabel ))
                            {
                                if ( tempChar == 'Y' )
                                    hold.truthValue = hold.key.equalsIgnoreCase(
                                            yesLabel );

                                // With factParam 100 the stored confidence equals the chosen
                                // factor.
                                assignValue( counter, hold, 100 );
                                // The saved copies let Go Back restore this answer through
                                // resetConsultation(true) and preselect it through
                                // previousAnswers.
                                attributes[ counter.value ].promptedConfidence = hold.factor;
                                attributes[ counter.value ].savedTextValue = hold.key;
                                attributes[ counter.value ].savedTruthValue = hold.truthValue;

                                if ( traceEnabled )
                                    debugArea.append( "*Prompt assigned: " +
                                        attributes[ counter.value ].name + "=" +
                                        attrValueString( counter.value ) + " (" +
                                        String.format( "%5.1f",
                                            attributes[ counter.value ].promptedConfidence ) + "%)\n" );
                            }
                            else if ( traceEnabled )
                                debugArea.append( "*Prompt assigned: " +
                                    attributes[ tempInt ].name + "=" +
                                    "Unknown" + "\n" );
                        }

                        tempInt5++;
                    }
            }
            // ---
            // Numbers
            // ---
            else if ( tempChar == 'N' )
            {
                // An empty field is taken as no response and assigns nothing.
                if (( k = answerField.getText()).length() > 0 )
                {
                    try
                    {
                        hold.numberValue = Double.valueOf( k.trim());
                    }
                    catch ( NumberFormatException numberFormatException )
                    {
                        // A non-number is shown back between question marks and the same prompt is
                        // redrawn; returning here keeps the consultation waiting on it.
                        invalidInput = "?" + k + "?";
                        askedCount--;
                        showPromptScreen( goalStack[ goalTop ].attr );
                        return;
                    }

                    // The range applies only when a limit is non-zero; with limits 1 and 10, 12 is
                    // rejected and 7 accepted.
                    if (( numericMin != 0 || numericMax != 0 ) &&
                            ( hold.numberValue < numericMin ||
                            hold.numberValue > numericMax ))
                    {
                        invalidInput = "?" + k + "?";
                        askedCount--;
                        showPromptScreen( goalStack[ goalTop ].attr );
                        return;
                    }

                    // Cleared so the next numeric prompt opens with an empty field.
                    invalidInput = "";
                    Counter counter = new Counter( this, tempInt );
                    assignValue( counter, hold, 100 );
                    attributes[ tempInt ].promptedConfidence = hold.factor;
                    // Saved for Go Back, like the text and boolean answers.
                    attributes[ counter.value ].savedNumberValue = hold.numberValue;

                    if ( traceEnabled )
                        debugArea.append( "*Prompt assigned: " +
                            attributes[ counter.value ].name + "=" +
                            attrValueString( counter.value ) + " (" +
                            String.format( "%5.1f", attributes[
                                counter.value ].promptedConfidence ) + "%)\n" );
                }
                else if ( traceEnabled )
                    debugArea.append( "*Prompt assigned: " + attributes[
                            tempInt ].name + "=" + "Unknown" + "\n" );
            }
            // ---
            // Text
            // ---
            else if ( tempChar == 'T' )
            {
                // Surrounding spaces are dropped, and an empty answer counts as no response.
                if (( k = answerField.getText().toString().trim()).length() > 0 )
                {
                    Counter counter = new Counter( this, tempInt );
                    hold.key = k;
                    assignValue( counter, hold, 100 );
                    attributes[ tempInt ].promptedConfidence = hold.factor;
                    attributes[ counter.value ].savedTextValue = hold.key;

                    if ( traceEnabled )
                        debugArea.append( "*Prompt assigned: " +
                            attributes[ counter.value ].name + "=" +
                            attrValueString( counter.value ) + " (" +
                            String.format( "%5.1f", attributes[
                                counter.value ].promptedConfidence ) + "%)\n" );
                }
                else if ( traceEnabled )
                    debugArea.append( "*Prompt assigned: " + attributes[
                            tempInt ].name + "=" + "Unknown" + "\n" );
            }
            // ---
            // 1-choice box
            // ---
            else if ( tempChar == 'C' )
            {
                // The combo lists the choices not eliminated followed by No response, so the
                // selected index is matched by counting only listed positions; position end - 1
                // stands for No response. With the second choice eliminated, index 1 selects the
                // third choice.
                int tempInt2 = prompts[ promptIndex ].start;
                int tempInt3 = prompts[ promptIndex ].end;
                int tempInt4 = 0;
                int selectedIndex = choiceCombo.getSelectedIndex();

                for ( int tempInt5 = 0; tempInt5 < tempInt3; tempInt5++ )
                    if ( !isEliminated( promptIndex, tempInt5 ))
                    {
                        if ( selectedIndex == tempInt4 )
                        {
                            if ( tempInt5 == tempInt3 - 1 ) // Last choice is "No response"
                                hold.key = noResponseLabel;
                            else
                                hold.key = values[ ( tempInt2 + tempInt5 ) + 1 ];

                            break;
                        }

                        tempInt4++;
                    }

                Counter counter = new Counter( this, tempInt );

                if ( !hold.key.equalsIgnoreCase( noResponseLabel ))
                {
                    assignValue( counter, hold, 100 );
                    attributes[ counter.value ].promptedConfidence = hold.factor;
                    attributes[ counter.value ].savedTextValue = hold.key;

                    if ( traceEnabled )
                        debugArea.append( "*Prompt assigned: " +
                            attributes[ counter.value ].name + "=" +
                            attrValueString( counter.value ) + " (" +
                            String.format( "%5.1f", attributes[
                                counter.value ].promptedConfidence ) + "%)\n" );
                }
                else if ( traceEnabled )
                    debugArea.append( "*Prompt assigned: " + attributes[
                            tempInt ].name + "=" + "Unknown" + "\n" );
            }

            // An empty numeric or text answer counts as no response.
            if (( tempChar == 'N' || tempChar == 'T' ) && answerField.getText().trim().length() == 0 )
                hold.key = noResponseLabel;

            // Every slot of the chain is marked as asked. Except for ALLCHOICE, a no-response
            // answer clears promptedConfidence on each slot, and an answer with no key copies the
            // chosen factor to each slot.
            for ( int tempInt5 = tempInt; tempInt5 != -1; tempInt5 =
                    attributes[ tempInt5 ].nextSlot )
            {
                // Setting asked on every slot keeps processGoalStack from prompting for any copy
                // again before a reset.
                attributes[ tempInt5 ].asked = true;

                if ( tempChar != 'A' )
                {
                    if ( hold.key != null )
                    {
                        if ( hold.key.equalsIgnoreCase( noResponseLabel ))
                            attributes[ tempInt5 ].promptedConfidence = 0;
                    }
                    else
                        attributes[ tempInt5 ].promptedConfidence = hold.factor;
                }
            }

            // Goal processing resumes with the new value; it may show the next prompt or empty the
            // stack.
            if (( j = processGoalStack()) > 100 )
            {
                getAppletContext().showStatus( "ERROR" + j + " " +
                        "Must Quit!" );

                if ( debugEnabled )
                    debugArea.append( "ERROR" + j + " " + "Must Quit!" );

                return;
            }
        }
        else if ( objectA == whyAskButton )
        {
            // Shows why the attribute is being asked; the goal stack does not move.
            phase = "3";
            showWhyAsk();
        }
        else if ( objectA == goBackButton )
        {
            // With the stack empty there is no prompt to go back to, and returning keeps the tail
            // from replacing this screen with the results.
            showAnswerHistory();

            if ( goalTop < 0 )
                return;
        }
        else if ( objectA == reviewGoalButton )
        {
            // The combo was filled from askedAttrs in order, so the selected index is a position
            // in askedAttrs.
            int tempInt = goalCombo.getSelectedIndex();
            int tempInt2 = findOrAddAttr(
                    attributes[ askedAttrs[ tempInt ]].name, false );
            // Each slot of the chosen attribute whose promptedConfidence is 50 or more, which
            // leaves out no-response answers, is copied into previousAnswers for showPromptScreen
            // to preselect.
            previousCount = 0;

            do
            {
                if ( attributes[ tempInt2 ].promptedConfidence >= 50 )
                {
                    if ( previousAnswers[ previousCount ] == null )
                        previousAnswers[ previousCount ] = new Attribute( this );

                    previousAnswers[ previousCount ].factor = attributes[
                            tempInt2 ].promptedConfidence;
                    previousAnswers[ previousCount ].truthValue = attributes[
                            tempInt2 ].savedTruthValue;
                    previousAnswers[ previousCount ].numberValue = attributes[
                            tempInt2 ].savedNumberValue;
                    previousAnswers[ previousCount ].key = attributes[
                            tempInt2 ].savedTextValue;
                    previousCount++;
                }
            }
            while (( tempInt2 = attributes[ tempInt2 ].nextSlot ) != -1 );

            // Truncating askedCount forgets the chosen prompt and every later one:
            // resetConsultation(true) restores only the answers before it, so the rerun asks the
            // chosen attribute again. With A, B and C answered, choosing B keeps only A's answer,
            // and B is asked again, preselected, when reached.
            askedCount = tempInt;
            resetConsultation( true );

            if (( j = processGoalStack()) > 100 )
            {
                getAppletContext().showStatus( "ERROR" + j + " " +
                        "Must Quit!" );

                if ( debugEnabled )
                    debugArea.append( "ERROR" + j + " " + "Must Quit!" );

                return;
            }
        }
        else if ( objectA == returnButton )
        {
            // Redraws the prompt for the goal on top after a why-ask or info page.
            phase = "4";
            showPromptScreen( goalStack[ goalTop ].attr );
        }
        else if ( objectA == finishButton )
        {
            // The screens show this button only when the goal stack is empty, so the tail below
            // redraws the results page.
            phase = "7";
        }
        else if ( objectA == explainButton )
        {
            int tempInt = 0;
            phase = "5";

            // When the first combo item is the all-conclusions entry, index 0 explains every goal
            // and the other items sit one place after their goalNames entry; item 3 then explains
            // goalNames[2].
            if (( goalCombo.getItemAt( 0 )).equals( allConclusionsLabel ))
            {
                if ( goalCombo.getSelectedIndex() == 0 )
                {
                    // Index -1 means explain all
                    showExplanation( -1 );
                    jsArgs[ 0 ] = phase;

                    if ( jsCallback != null )
                        callJavaScript( jsCallback, jsArgs );

                    return;
                }

                tempInt = 1;
            }

            showExplanation( findOrAddAttr(
                    goalNames[ goalCombo.getSelectedIndex() - tempInt ], false ));
            jsArgs[ 0 ] = phase;

            if ( jsCallback != null )
                callJavaScript( jsCallback, jsArgs );

            return;
        }
        else if ( objectA == restartButton )
        {
            // Restart keeps the loaded knowledge base and clears every answer, including the Go
            // Back list.
            phase = "6";
            resetConsultation( false );

            if ( debugEnabled )
            {
                debugArea.append( "\n" +
                        "STARTING NEW CONSULTATION WITH THE FOLLOWING GOAL(S):" +
                        "\n" );

                for ( int tempInt = 0; tempInt <= goalTop; tempInt++ )
                    debugArea.append( ">" +
                        attributes[ goalStack[ tempInt ].attr ].name + "\n" );

                debugArea.append( "Minimum confidence factor for accepting a value as a fact: " +
                    minConfidence + "%\n" );
            }

            if (( j = processGoalStack()) > 100 )
            {
                getAppletContext().showStatus( "ERROR" + j + " " +
                        "Must Quit!" );

                if ( debugEnabled )
                    debugArea.append( "ERROR" + j + " " + "Must Quit!" );

                return;
            }
        }
        else if ( objectA == infoButton )
        {
            // The info button appears only when infoLinkUrl is set, and an empty URL is ignored
            // here as well.
            if ( infoLinkUrl.length() == 0 )
                return;

            try
            {
                new ParserDelegator();
                new ParserDelegator();
                // The page is loaded from the URL into a read-only editor whose link listener
                // handles clicks; it replaces the whole content pane, with Return leading back to
                // the prompt.
                infoEditor = new JEditorPane( infoLinkUrl );
                infoEditor.setEditable( false );
                infoEditor.addHyperlinkListener(
                        new LinkNavigator( this ));
                buttonPanel.removeAll();
                Container container = getContentPane();
                container.removeAll();
                JScrollPane scrollPane = new JScrollPane( infoEditor );
                FlowLayout flowLayout = new FlowLayout(
                        FlowLayout.CENTER, 1, 1 );
                buttonPanel.setLayout( flowLayout );
                buttonPanel.add( returnButton );
                container.setLayout( new BorderLayout( 2, 1 ));
                container.add( "Center", scrollPane );
                container.add( "South", buttonPanel );
                validate();
                return;
            }
            catch ( IOException iOException )
            {
                // A page that cannot be read is reported in the status bar, and control continues
                // to the common tail.
                getAppletContext().showStatus( "ERROR " +
                    iOException.getMessage() );

                if ( debugEnabled )
                    debugArea.append( "ERROR " + iOException.getMessage());
            }
        }
        else
            return;

        // Common tail for the branches that did not return.
        if ( goalTop == -1 )
        {
            if ( traceEnabled )
                debugArea.append(
                    "\nGOAL STACK EMPTY: CONSULTATION ENDED" + "\n\n" );

            // restartE2g can suppress the results page, leaving the last screen in place.
            if ( !skipResultPage )
                showResults();
        }

        jsArgs[ 0 ] = phase;

        if ( jsCallback != null )
            callJavaScript( jsCallback, jsArgs );

        repaint();
    }

    /**
     * Calls the named function in the browser window through JSObject with args. A bad argument or
     * a script error is traced and gives 850; success gives 0. actionPerformed does not look at
     * the result.
     */
    private int callJavaScript( String functionName, String args[ ])
    {
        try
        {
            JSObject browser = JSObject.getWindow( this );
            browser.call( functionName, args );
        }
        catch ( IllegalArgumentException illegalArgumentException )
        {
            if ( traceEnabled )
            {
                debugArea.append( illegalArgumentException.getMessage() +
                    " " + "JavaScript function called with parameter=" +
                    args[ 0 ]);
                debugArea.append( "\n" );
            }

            return 850;
        }
        catch ( JSException jSException )
        {
            if ( traceEnabled )
            {
                debugArea.append( jSException.getMessage() + " " +
                    "JavaScript function called with parameter=" +
                    args[ 0 ]);
                debugArea.append( "\n" );
            }

            return 850;
        }

        return 0;
    }

    // Lets the hyperlink listeners run the JavaScript callback
    static int callJavaScriptFor( e2gRuleEngine engine, String functionName, String args[ ])
    {
        return engine.callJavaScript( functionName, args );
    }

    /**
     * Stores attribute's value into the chain of slots containing counter.value, at a CF of
     * attribute.factor * factParam / 100. A formula key is evaluated into numberValue first. The
     * value goes to the first empty slot or to a slot already holding it, combining CFs there;
     * when every slot holds other values, the weakest is replaced if the incoming factor exceeds
     * its CF. counter.value moves to the slot used in the first two cases. Returns 0, or a formula
     * code.
     */
    private int assignValue( Counter counter, Attribute attribute,
        float factParam )
    {
        // Lookup by name gives the first slot even when counter.value points at a MAXVALS copy.
        int tempInt = findOrAddAttr( attributes[ counter.value ].name, false );
        String tempStr4 = "";
        // Starts above any valid CF so the first slot seen becomes the weakest so far.
        float tempFloat = 999;
        int tempInt2 = -1; // Slot with the lowest CF
        // Return code; stays 0 unless the formula is evaluated.
        int tempInt3 = 0;

        // A key starting with '{' is a formula. The text up to '}' is evaluated into
        // attribute.numberValue before anything is stored, so "{[a]*2}" with a at 3 stores 6.
        if (( attribute.key != null ) && ( attribute.key.charAt( 0 ) == '{' ))
        {
            // Copies the characters after '{' up to '}' or the end of the key.
            for ( int tempInt6 = 1; tempInt6 < attribute.key.length() &&
                    attribute.key.charAt( tempInt6 ) != '}'; tempInt6++ )
                tempStr4 += attribute.key.charAt( tempInt6 );

            // Read position and parenthesis depth for the parser; parseExpression resets both.
            Counter counter2 = new Counter( this );
            Counter counter3 = new Counter( this );
            // Hold old CF, the expression evaluation overwrites it
            float tempFloat2 = attribute.factor;
            // blockFlag true starts a fresh parse with the first operand and level -1 reads to the
            // end; the result lands in attribute.numberValue.
            tempInt3 = parseExpression( true, tempStr4, counter2, counter3,
                    attribute, -1 );
            attribute.factor = tempFloat2;

            // A failed formula stores nothing; the trace prints the formula with a caret under the
            // character where evaluation stopped.
            if ( tempInt3 > 100 )
            {
                if ( traceEnabled )
                {
                    debugArea.append( "ERROR " + tempInt3 + ": " +
                        "(below) before character" + " " + counter2.value + "\n" +
                        tempStr4 + "\n" );
                    debugArea.append( tempStr4.substring( 0, counter2.value - 1 ));
                    debugArea.append( "^\n" );
                }

                return tempInt3;
            }
        }

        // Stored CF: a conclusion factor of 90 fired at rule CF 80 gives 90 * 80 / 100 = 72.
        // Prompts and loadValue pass 100, so their factor is kept as it is.
        float tempFloat3 = attribute.factor * factParam / 100;
        int tempInt6 = tempInt;
        boolean found = false;

        do
        {
            // A confidence of 0 marks an empty slot; resetConsultation zeroes every slot. The
            // value is stored here and the CF combined below, which from 0 simply gives the new
            // CF.
            if ( attributes[ tempInt6 ].confidence == 0 )
            {
                // Empty slot, store the value here
                switch ( attributes[ tempInt6 ].type )
                {
                case 'B':
                    attributes[ tempInt6 ].truthValue = attribute.truthValue;
                    break;

                case 'N':
                    attributes[ tempInt6 ].numberValue = attribute.numberValue;
                    break;

                case 'S':
                    attributes[ tempInt6 ].textValue = attribute.key;
                    break;

                default:
                    break;
                }

                found = true;
                break;
            }

            // Tracks the weakest slot in case every slot turns out to hold another value.
            if ( attributes[ tempInt6 ].confidence < tempFloat )
            {
                tempFloat = attributes[ tempInt6 ].confidence;
                tempInt2 = tempInt6;
            }

            // Test to see if slot value is the same as value being assigned
            boolean theSame = false;

            // Strings match without regard to case, booleans when both are true or both false,
            // numbers only when exactly equal.
            switch ( attributes[ tempInt6 ].type )
            {
            case 'B':

                if (( attributes[ tempInt6 ].truthValue && attribute.truthValue ) ||
                        ( !attributes[ tempInt6 ].truthValue && !attribute.truthValue ))
                    theSame = true;

                break;

            case 'N':

                if ( attributes[ tempInt6 ].numberValue == attribute.numberValue )
                    theSame = true;

                break;

            case 'S':

                if ( attributes[ tempInt6 ].textValue.equalsIgnoreCase( attribute.key ))
                    theSame = true;

                break;

            default:
                break;
            }

            if ( theSame )
            {
                found = true;
                break;
            }
        }
        while (( tempInt6 = attributes[ tempInt6 ].nextSlot ) != -1 );

        // With no empty or matching slot, the weakest is replaced only when its CF is below the
        // incoming factor; otherwise nothing is stored and counter.value is left unchanged.
        if ( !found && tempFloat < attribute.factor )
        {
            // Replace the slot with the lowest CF
            switch ( attributes[ tempInt ].type )
            {
            case 'B':
                attributes[ tempInt2 ].truthValue = attribute.truthValue;
                break;

            case 'N':
                attributes[ tempInt2 ].numberValue = attribute.numberValue;
                break;

            case 'S':
                attributes[ tempInt2 ].textValue = attribute.key;
                break;

            default:
                break;
            }

            // Overwriting any slot zeroes promptedConfidence on every slot of the chain.
            attributes[ tempInt2 ].confidence = 0;

            for ( tempInt6 = tempInt; tempInt6 != -1; tempInt6 = attributes[ tempInt6 ].nextSlot )
                attributes[ tempInt6 ].promptedConfidence = 0;

            attributes[ tempInt2 ].confidence = tempFloat3;
        }

        // Combination is old + new - old * new / 100: 60 already held and 50 arriving give 60 + 50
        // - 30 = 80, and an empty slot at 0 just takes the new CF.
        if ( found )
        {
            // Combine CFs
            attributes[ tempInt6 ].confidence =
                ( attributes[ tempInt6 ].confidence +
                tempFloat3 ) -
                ( attributes[ tempInt6 ].confidence * tempFloat3 / 100 );

            // Negative factors, which the @ check allows down to -100, can drive the sum lower; it
            // is held at -100.
            if ( attributes[ tempInt6 ].confidence < -100 )
                attributes[ tempInt6 ].confidence = -100;

            // The caller reads the slot that received or matched the value.
            counter.value = tempInt6;
        }

        return tempInt3;
    }

    /**
     * Evaluates a formula into attributeParam.numberValue. countA is the read position in the text and
     * countB the number of open parentheses. With blockFlag set, both are reset and the first
     * operand is read; nested calls pass false and continue from the current position. levelParam
     * is the precedence of the operator before a tighter run, which ends at the next operator that
     * binds no tighter; -1 reads on to the end of the text or the closing ')'. Returns 0 or 10
     * when the text is used up, and a code above 100 on error. Unbalanced parentheses are
     * reported only by the outermost call.
     */
    private int parseExpression( boolean blockFlag, String exprParam,
        Counter countA,
        Counter countB, Attribute attributeParam, int levelParam )
    {
        // Only the outermost call checks that the parentheses balance, after the nested calls have
        // returned.
        boolean outerCall = blockFlag;
        int j;
        int stepResult;

        // Each pass applies one operator; a step result of 0 continues, 10 ends the run, and a
        // value above 100 is an error.
        for ( j = 0; j == 0; j = stepResult )
        {
            if ( blockFlag )
            {
                countB.value = countA.value = 0;
                blockFlag = false;

                // The first operand goes straight into attributeParam, which then accumulates the
                // result.
                if (( j = parseOperand( exprParam, countA, countB,
                        attributeParam )) > 100 )
                    break;
            }

            Separator splitFirst = new Separator( this );
            Separator splitSecond = new Separator( this );
            // Holds the right-hand operand; a tighter run after it is folded into it first.
            Attribute numberB = new Attribute( this );
            int k;

            // Reads the operator after the value so far; 10 means the text is used up.
            if (( k = readOperator( exprParam, countA, splitFirst )) > 100 )
                stepResult = k;
            else if ( k == 10 )
                stepResult = k;
            else if ( operatorPrecedence( splitFirst.marker ) <= levelParam )
            {
                // The operator is left for the calling level to read again.
                countA.value--;
                stepResult = 10;
            }
            else if ( splitFirst.marker == ')' )
            {
                // A closing parenthesis lowers the depth and ends this run, letting parseOperand
                // return the group's value.
                countB.value--;
                stepResult = 10;
            }
            else
            {
                int k2;

                // Reads the right operand, then peeks at the operator that follows it.
                if (( k2 = parseOperand( exprParam, countA, countB, numberB )) > 100 )
                    stepResult = k2;
                else if (( k2 = readOperator( exprParam, countA, splitSecond )) > 100 )
                    stepResult = k2;
                else
                {
                    // The peeked operator is pushed back so the nested call or the next pass reads
                    // it again.
                    if ( k2 != 10 )
                        countA.value--;

                    // When the next operator binds tighter, the nested call folds that run into
                    // numberB first. In 2+3*4, after 2, + and 3 the peek finds *, so numberB
                    // becomes 12 and the sum is 14; in 2*3+4 the + binds no tighter, giving 6 and
                    // then 10 on the next pass.
                    int k3;

                    // Evaluate a higher-precedence operation first
                    if ( operatorPrecedence( splitFirst.marker ) <
                            operatorPrecedence( splitSecond.marker ) &&
                            ( k3 = parseExpression( false, exprParam,
                            countA, countB, numberB,
                            operatorPrecedence( splitFirst.marker ))) > 100 )
                        stepResult = k3;
                    else
                    {
                        switch ( splitFirst.marker )
                        {
                        case '*':
                            attributeParam.numberValue *= numberB.numberValue;
                            stepResult = 0;
                            break;

                        case '+':
                            attributeParam.numberValue += numberB.numberValue;
                            stepResult = 0;
                            break;

                        case '-':
                            attributeParam.numberValue -= numberB.numberValue;
                            stepResult = 0;
                            break;

                        // Division by zero sets the result to 0 and ends with 980.
                        case '/':

                            if ( numberB.numberValue != 0 )
                            {
                                attributeParam.numberValue /= numberB.numberValue;
                                stepResult = 0;
                                break;
                            }

                            attributeParam.numberValue = 0;
                            stepResult = 980;
                            break;

                        // Power uses Math.pow, so 2^10 gives 1024.
                        case '^':
                            attributeParam.numberValue = Math.pow( attributeParam.numberValue,
                                    numberB.numberValue );
                            stepResult = 0;
                            break;

                        default:
                            stepResult = 0;
                            break;
                        }
                    }
                }
            }
        }

        // Unbalanced parentheses
        if ( j <= 100 && countB.value != 0 && outerCall )
            j = 970;

        return j;
    }

    // ")" ends a sub-expression
    private static int operatorPrecedence( char operatorParam )
    {
        // Precedence by position: ')' is 0, '+' and '-' are 1, '/' and '*' are 2, '^' is 3; any
        // other character gives 930.
        String tempStr = ")+-/*^";
        String tempStr2 = "011223";
        int tempInt;

        if (( tempInt = tempStr.indexOf( operatorParam )) != -1 )
            return( tempStr2.charAt( tempInt ) - '0' );

        return 930;
    }

    /**
     * Skips spaces and tabs, stores the next character in separateParam.marker and steps past it.
     * Returns 10 when the text ends before a character is found, 0 otherwise.
     */
    private static int readOperator( String expr, Counter countA,
        Separator separateParam )
    {
        if ( countA.value >= expr.length()) // Next operator is "empty"
            return 10;

        // Skip past spaces and tabs
        while ( " \t".indexOf( expr.charAt( countA.value )) > -1 )
            countA.value++;

        if ( countA.value >= expr.length())
            return 10;

        separateParam.marker = expr.charAt( countA.value );
        countA.value++;
        return 0;
    }

    /**
     * Reads one operand into attribute.numberValue and sets its factor to 100. The operand may be a
     * number, a quoted or bracketed attribute name, or a parenthesised group, optionally led by
     * '+', '-' or '#'. Returns 10 at end of text and 0 on success. Errors are 940 for an unknown
     * attribute, 960 for a value below minConfidence, and 950 for a true/false attribute or for
     * text that is not a number.
     */
    private int parseOperand( String expr, Counter index1, Counter index2,
        Attribute attribute )
    {
        String kludge = "";
        boolean isNegative = false, isHashOperator = false;
        char workChar;

        // The end of the text before an operand returns 10.
        if ( index1.value >= expr.length())
            return 10;

        while ( " \t".indexOf( expr.charAt( index1.value )) > -1 )
            index1.value++;

        if ( index1.value >= expr.length())
            return 10;

        // One leading sign or '#' is taken; '#' asks for a count of values instead of a value.
        if (( workChar = expr.charAt( index1.value )) == '+' )
            index1.value++;
        else if ( workChar == '-' )
        {
            index1.value++;
            isNegative = true;
        }
        else if ( workChar == '#' ) // Count of determined values
        {
            index1.value++;
            isHashOperator = true;
        }

        // A group raises the depth, reads its first operand, then lets parseExpression run to the
        // matching ')'; the sign applies to the group's result, so -(2+3) gives -5.
        if ( expr.charAt( index1.value ) == '(' )
        {
            index2.value++; // New level
            index1.value++;
            int tempInt;

            if (( tempInt = parseOperand( expr, index1, index2,
                    attribute )) > 100 )
                return tempInt;

            int tempInt2;

            if (( tempInt2 = parseExpression( false, expr, index1, index2, attribute, -1 )) > 100 )
                return tempInt2;

            attribute.numberValue = isNegative ? -1 * attribute.numberValue : attribute.numberValue;
            return tempInt;
        }

        int tempInt;

        // Attribute names are enclosed in brackets or in single or double quotes; the matching
        // closer sits at the same position of the second string.
        if (( tempInt = "['\"".indexOf( expr.charAt( index1.value ))) > -1 )
        {
            char endChar = "]'\"".charAt( tempInt );

            // Collects the name up to the closer or up to the last character of the text.
            while (( index1.value < expr.length() - 1 ) &&
                    ( expr.charAt( index1.value + 1 ) != endChar ))
            {
                kludge += expr.charAt( ++index1.value );
            }

            // Steps over the closer to the character after it.
            if ( expr.charAt( index1.value + 1 ) == endChar )
                index1.value += 2;

            // The name must already exist, or the formula fails with 940.
            if (( tempInt = findOrAddAttr( kludge, false )) < 0 )
                return 940;

            float tempFloat = attributes[ tempInt ].confidence;

            // Use largest CF value
            for ( int tempInt3 = attributes[ tempInt ].nextSlot; tempInt3 != -1;
                    tempInt3 = attributes[ tempInt3 ].nextSlot )
            {
                if ( attributes[ tempInt3 ].confidence > tempFloat )
                {
                    tempFloat = attributes[ tempInt3 ].confidence;
                    tempInt = tempInt3;
                }
            }

            // The strongest slot must reach minConfidence or the formula fails with 960; this also
            // holds for a '#' count.
            if ( attributes[ tempInt ].confidence < minConfidence )
                return 960;

            if ( attributes[ tempInt ].type == 'N' ||
                    isHashOperator )
            {
                // '#' counts the slots at or above minConfidence that were not set by default; a
                // three-slot attribute with two such values gives 2.
                if ( isHashOperator )
                {
                    int tempInt3 = tempInt;
                    attribute.numberValue = 0;

                    do
                        if ( attributes[ tempInt3 ].confidence >= minConfidence &&
                                !attributes[ tempInt3 ].defaulted )
                            attribute.numberValue += 1;
                    while (( tempInt3 = attributes[ tempInt3 ].nextSlot ) != -1 );

                    attribute.factor = 100;
                }
                else
                {
                    // A minus sign before the name negates the value taken from the strongest
                    // slot.
                    attribute.numberValue = isNegative ? -attributes[ tempInt ].numberValue : attributes[ tempInt ].numberValue;
                    attribute.factor = 100;
                }

                return 0;
            }

            if ( attributes[ tempInt ].type == 'B' )
                return 950;

            // Value of a string attribute is parsed as a number
            kludge = attributes[ tempInt ].textValue;
        }
        else
        {
            // A literal is the run of digits and dots, so parsing stops at any other character:
            // 1e3 reads as 1 and leaves 'e' for readOperator.
            while (( index1.value < expr.length()) &&
                    (( expr.charAt( index1.value ) >= '0' &&
                    expr.charAt( index1.value ) <= '9' ) ||
                    expr.charAt( index1.value ) == '.' ))
            {
                kludge += expr.charAt( index1.value );
                index1.value++;
            }
        }

        double tempDouble;

        try
        {
            // Parsed as a float and widened to double; an empty or malformed run such as 1.2.3
            // gives 950.
            float tempFloat2 = Float.valueOf( kludge );
            tempDouble = isNegative ? -1.0 * tempFloat2 : tempFloat2;
        }
        catch ( NumberFormatException numberFormatException )
        {
            return 950;
        }

        attribute.numberValue = tempDouble;
        attribute.factor = 100;
        return 0;
    }

    /**
     * Drives the consultation from the goal stack until it is empty or a prompt is shown. Each
     * pass looks at the top goal: a resolved goal is popped, an open one tries its next rule, then
     * a prompt, then a default, and is marked failed when nothing is left; a failed goal is
     * popped. Returns after showing a prompt or emptying the stack with a code of 100 or less, or
     * an error above 100.
     */
    private int processGoalStack()
    {
        // Counts passes, so a knowledge base that never settles ends with 205 after 1000 passes in
        // one call.
        int j = 0, k = 0;
        int tempInt;

        while ( goalTop > -1 )
        {
            tempInt = goalStack[ goalTop ].attr;

            // In forward mode a goal is resolved once it reaches minConfidence. In backward mode
            // it must also have no untried rule left, unless it is at 100. A value at 85 with
            // rules still untried therefore keeps them being tried, so more evidence can be
            // combined.
            if (( !backwardMode && attributes[ tempInt ].confidence >= minConfidence ) ||
                    ( backwardMode && attributes[ tempInt ].confidence >=
                    minConfidence && goalStack[ goalTop ].ruleLink == -1 ) ||
                    ( backwardMode &&
                    attributes[ tempInt ].confidence == 100 ))
            {
                // Forward mode chains from the value before the goal is popped.
                if ( !backwardMode && ( j = forwardChainFromAttr( tempInt )) > 100 )
                    return j;

                // Goal resolved
                goalTop--;

                if ( traceEnabled )
                    debugArea.append(
                        "REMOVE FROM GOAL STACK (Resolved): " +
                            attributes[ tempInt ].name + "\n" );

                // After the pop, the first later slot of the chain that is not marked failed is
                // pushed back. A MAXVALS attribute therefore keeps looking for further values.
                for ( int k2 = attributes[ tempInt ].nextSlot; k2 != -1;
                        k2 = attributes[ k2 ].nextSlot )
                {
                    if ( !attributes[ k2 ].failed )
                    {
                        if ( traceEnabled )
                            debugArea.append( "REPLACE ON GOAL STACK: " +
                                attributes[ k2 ].name + "\n" );

                        // The push reuses the entry just vacated by the pop.
                        goalTop++;
                        goalStack[ goalTop ].attr = k2;
                        goalStack[ goalTop ].ruleLink = attributes[ k2 ].conclusionLinks;
                        break;
                    }
                }
            }
            else if ( !attributes[ tempInt ].failed )
            {
                // With PROMPTFIRST a promptable attribute is asked before any of its rules are
                // tried. The asked flag marks it as asked, so this happens at most once per
                // consultation.
                if (( attributes[ tempInt ].promptIndex > -1 ) &&
                        !attributes[ tempInt ].asked && promptFirst )
                {
                    if ( traceEnabled )
                        debugArea.append( "\nPROMPT FOR: " +
                            attributes[ tempInt ].name + "\n" );

                    return showPromptScreen( tempInt );
                }

                // ruleLink is a position in the attribute's list of concluding rules. It is moved
                // past rules whose status is no longer 'U' and saved, so it holds the next untried rule
                // or -1 when none remain.
                int k2 = goalStack[ goalTop ].ruleLink;

                while (( k2 != -1 ) && ( rules[ ruleLinks[ k2 ].rule ].status != 'U' ))
                    k2 = ruleLinks[ k2 ].next;

                goalStack[ goalTop ].ruleLink = k2;

                if ( k2 != -1 )
                {
                    // Evaluating the rule can set values or push a premise attribute as a new
                    // goal, which the next pass takes up.
                    if (( j = evaluateRule( ruleLinks[ k2 ].rule, false )) > 100 )
                        return j;
                }
                else
                {
                    // Without PROMPTFIRST a promptable attribute is asked only once its rules are
                    // used up; the method returns and Submit resumes processing.
                    if (( attributes[ tempInt ].promptIndex > -1 ) && !attributes[ tempInt ].asked && !promptFirst )
                        return showPromptScreen( tempInt ); // No rules left, prompt

                    // defaultIndex is the DEFAULT conclusion, -1 when the attribute has none. A
                    // default is applied at most once; in backward mode only while the goal is still below
                    // minConfidence.
                    k2 = attributes[ tempInt ].defaultIndex;

                    // No rules, use DEFAULT value, if any
                    if ( !backwardMode && !attributes[ tempInt ].defaulted &&
                            k2 > -1 || backwardMode &&
                            !attributes[ tempInt ].defaulted && k2 > -1 &&
                            attributes[ tempInt ].confidence < minConfidence )
                    {
                        char tempChar;

                        // The default value is copied by type; an attribute still untyped gives
                        // 760.
                        if (( tempChar = attributes[ tempInt ].type ) == 'S' )
                            attributes[ tempInt ].textValue = conclusions[ k2 ].key;
                        else if ( tempChar == 'B' )
                            attributes[ tempInt ].truthValue = conclusions[ k2 ].truthValue;
                        else if ( tempChar == 'N' )
                            attributes[ tempInt ].numberValue = conclusions[ k2 ].numberValue;
                        else
                            return 760;

                        // The default's factor becomes the confidence outright, without combining.
                        attributes[ tempInt ].confidence =
                            conclusions[ k2 ].factor;

                        // A default that reaches minConfidence is chained forward in backward
                        // mode. One below it is not applied again, so the goal then fails.
                        attributes[ tempInt ].defaulted = true;

                        if ( backwardMode && attributes[ tempInt ].confidence >= minConfidence &&
                                ( j = forwardChainFromAttr( tempInt )) > 100 )
                            return j;

                        if ( traceEnabled )
                            debugArea.append( "*Default assigned: " + attributes[ tempInt ].name + "=" + attrValueString( tempInt ) + "\n" );
                    }
                    else if ( !backwardMode || backwardMode &&
                            attributes[ tempInt ].confidence < minConfidence )
                    {
                        // With no rule, prompt or default left, the goal and every slot of its
                        // chain still below minConfidence are marked failed. The next pass treats
                        // them as failed and pops the goal.
                        attributes[ tempInt ].failed = true;

                        for ( k2 = findOrAddAttr( attributes[ tempInt ].name, false );
                                k2 != -1; k2 = attributes[ k2 ].nextSlot )
                        {
                            if ( attributes[ k2 ].confidence < minConfidence )
                                attributes[ k2 ].failed = true;
                        }
                    }
                }
            }
            else if ( attributes[ tempInt ].failed )
            {
                // Reached on the pass after the goal was marked failed; the trace notes the
                // removal.
                if ( traceEnabled )
                    debugArea.append( "REMOVE FROM GOAL STACK (Failed): " +
                        attributes[ tempInt ].name + "\n" );

                goalTop--; // No value for this attribute, remove from stack
            }

            if (( ++k ) > 1000 )
                return 205;
        }

        return j;
    }

    /**
     * Evaluates one rule and sets its status: 'T' fired, 'F' false, 'X' failed, 'U'
     * still unknown. A fired rule assigns every conclusion at the rule's factor. With inverse set
     * (forward chaining), an undecided rule is left as it is instead of being failed or pushing a
     * goal. Returns 0 or an error above 100.
     */
    private int evaluateRule( int ruleParam, boolean inverse )
    {
        int j = 0;
        Counter counter = new Counter( this );
        // unknownCount gathers premise attributes still unknown; a false or failed AND premise
        // clears it so that no goal is pushed.
        unknownCount = 0;

        if ( traceEnabled )
        {
            if ( inverse )
                debugArea.append( ">Forward chain - trying rule: " + rules[ ruleParam ].label + "\n" );
            else
                debugArea.append( "TRYING RULE: " + rules[ ruleParam ].label + "\n" );
        }

        float cf;

        // Any logic other than 'A' is evaluated as OR, including a rule with a single premise. An
        // AND rule starts at 100 and multiplies in each premise's factor as a percentage, so
        // premises at 90 and 80 give 72. One false premise ends the rule at once.
        if ( rules[ ruleParam ].logic == 'A' ) // AND
        {
            cf = 100;

            for ( int tempInt = rules[ ruleParam ].firstPremise; tempInt <
                    rules[ ruleParam ].firstPremise + rules[ ruleParam ].premiseCount; tempInt++ )
            {
                char tempChar;

                if (( tempChar = evaluatePremise( tempInt, counter )) == 'F' )
                {
                    rules[ ruleParam ].status = 'F';
                    unknownCount = 0;
                    break;
                }

                if ( tempChar != 'U' )
                {
                    if ( tempChar == 'X' )
                    {
                        rules[ ruleParam ].status = 'X';
                        unknownCount = 0;
                        break;
                    }

                    // A '?' premise contributes 100, so it does not weaken an AND rule.
                    if ( premises[ tempInt ].operator == '?' )
                        cf = ( 100 * cf ) / 100;
                    else
                        cf = ( attributes[ counter.value ].confidence * cf ) / 100;

                    // The rule's node in the matched slot's premise list records the slot's CF;
                    // attrExplanation uses it to decide which premises to explain.
                    for ( int k2 = attributes[ counter.value ].premiseLinks; k2 != -1;
                            k2 = ruleLinks[ k2 ].next )
                    {
                        if ( ruleLinks[ k2 ].rule == ruleParam )
                        {
                            ruleLinks[ k2 ].scale = attributes[ counter.value ].confidence;
                            break;
                        }
                    }
                }
                else
                {
                    // More than 50 unknown premises in one rule give 240.
                    if ( unknownCount >= 50 )
                        return 240;

                    unknownAttrs[ unknownCount++ ] = premises[ tempInt ].attr;
                }
            }
        }
        else // OR
        {
            // OR: the first true premise fires the rule at that slot's confidence, held at 0 or
            // above; a '?' premise fires it at 100.
            cf = 0;

            for ( int tempInt = rules[ ruleParam ].firstPremise; tempInt <
                    rules[ ruleParam ].firstPremise + rules[ ruleParam ].premiseCount; tempInt++ )
            {
                char tempChar;

                if (( tempChar = evaluatePremise( tempInt, counter )) == 'T' )
                {
                    rules[ ruleParam ].status = 'T';
                    unknownCount = 0;

                    if ( premises[ tempInt ].operator == '?' )
                        cf = 100;
                    else
                        cf = Math.max( 0, attributes[ counter.value ].confidence );

                    for ( int k = attributes[ counter.value ].premiseLinks; k != -1;
                            k = ruleLinks[ k ].next )
                    {
                        if ( ruleLinks[ k ].rule == ruleParam )
                        {
                            ruleLinks[ k ].scale = attributes[ counter.value ].confidence;
                            break;
                        }
                    }

                    break; // One true premise fires an OR rule
                }

                // A failed premise sets 'X' only over a status other than 'T' or 'U'; a rule still
                // at 'U' stays open and is settled after the loop.
                if ( tempChar == 'X' )
                {
                    if ( rules[ ruleParam ].status != 'T' &&
                            rules[ ruleParam ].status != 'U' )
                        rules[ ruleParam ].status = 'X';
                }
                else if ( tempChar == 'U' )
                {
                    // An unknown premise keeps the rule at 'U' and records its attribute as a
                    // candidate goal.
                    if ( rules[ ruleParam ].status != 'T' )
                        rules[ ruleParam ].status = 'U';

                    if ( unknownCount >= 50 )
                        return 240;

                    unknownAttrs[ unknownCount++ ] = premises[ tempInt ].attr;
                }
            }
        }

        // With every premise settled and cf at or above minConfidence, an AND rule still at 'U'
        // has passed every premise and fires, and scale keeps its CF for explanations. Otherwise,
        // in backward evaluation, a settled rule fails with 'X': AND premises at 90 and 80 give
        // 72, below the default 80. With premises still unknown, the first becomes the next goal.
        if (( unknownCount == 0 ) && ( cf >= minConfidence ))
        {
            if (( rules[ ruleParam ].status == 'U' ) && ( rules[ ruleParam ].logic == 'A' ))
                rules[ ruleParam ].status = 'T';
            else if ( rules[ ruleParam ].status == 'U' )
                rules[ ruleParam ].status = 'F';

            rules[ ruleParam ].scale = cf;
        }
        else if ( unknownCount == 0 && !inverse )
            rules[ ruleParam ].status = 'X'; // Failed
        else if ( !inverse )
        {
            // Put unknown attribute on goal stack
            for ( int tempInt = 0; tempInt <= goalTop; tempInt++ )
                if ( goalStack[ tempInt ].attr == unknownAttrs[ 0 ] )
                {
                    // A single-valued attribute already on the stack would loop, giving 205. A
                    // multi-valued one is removed from its place and pushed again on top.
                    if ( attributes[ goalStack[ tempInt ].attr ].maxValues == 1 )
                        return 205;

                    for ( int tempInt2 = tempInt; tempInt2 < goalTop; tempInt2++ )
                        goalStack[ tempInt2 ] = goalStack[ tempInt2 + 1 ];

                    // The old top slot shares its entry with the one below, so the push
                    // makes a new one.
                    goalStack[ goalTop ] = null;
                    goalTop--;
                }

            // More than 200 goals give 210.
            if ( ++goalTop >= 200 ) // Stack overflow
                return 210;

            if ( traceEnabled )
                debugArea.append( ">Add to goal stack: " + attributes[
                        unknownAttrs[ 0 ] ].name + "\n" );

            if ( goalStack[ goalTop ] == null )
                goalStack[ goalTop ] = new GridSize( this );

            goalStack[ goalTop ].attr = unknownAttrs[ 0 ];
            // The new goal's rule search starts at the head of its conclusion-link list.
            goalStack[ goalTop ].ruleLink = attributes[ unknownAttrs[ 0 ]].conclusionLinks;
        }

        if ( traceEnabled )
            switch ( rules[ ruleParam ].status )
            {
            case 'F':
                debugArea.append( ">Rule status after evaluation is: False/Failed" + "\n" );
                break;

            case 'T':
                debugArea.append( ">Rule status after evaluation is: True/Fired" + "\n" );
                break;

            case 'U':
                debugArea.append( ">Rule status after evaluation is: Unknown" + "\n" );
                break;

            case 'X':
                debugArea.append( ">Rule status after evaluation is: Failed" + "\n" );
                break;

            default:
                break;
            }

        // A fired rule assigns its conclusions in order.
        if ( rules[ ruleParam ].status == 'T' )
        {
            // A rule can assign values to multiple attributes, loop on consequents
            for ( int tempInt = rules[ ruleParam ].firstConclusion; tempInt <
                    rules[ ruleParam ].firstConclusion + rules[ ruleParam ].conclusionCount; tempInt++ )
            {
                Counter counter2 = new Counter( this, conclusions[ tempInt ].attrIndex );

                // The conclusion's factor is scaled by the rule's CF: factor 90 at CF 80 gives 72.
                if (( j = assignValue( counter2, conclusions[ tempInt ], cf )) > 100 )
                    return j;

                if ( traceEnabled )
                    debugArea.append( "*Rule assigned: " + attributes[ counter2.value ].name + "=" + attrValueString( counter2.value ) + " (" + conclusions[ tempInt ].factor * cf / 100 + "%)\n" );

                // In forward mode a value that reaches minConfidence at once triggers the rules
                // that use it.
                if ( !backwardMode && attributes[ counter2.value ].confidence >=
                        minConfidence && ( j = forwardChainFromAttr( counter2.value )) > 100 )
                    return j;

                // Records in the rule's node of the slot's conclusion list the CF this rule gave,
                // so attrExplanation lists the rule as a source of the value.
                for ( int k = attributes[ counter2.value ].conclusionLinks; k != -1;
                        k = ruleLinks[ k ].next )
                {
                    if ( ruleLinks[ k ].rule == ruleParam )
                    {
                        ruleLinks[ k ].scale = conclusions[ tempInt ].factor * cf / 100;
                        break;
                    }
                }
            }
        }

        return j;
    }

    /**
     * Tests one premise against every slot of its attribute. Returns 'T' with countA at the
     * strongest matching slot, 'F' with countA at the strongest contradicting slot, 'U' while an
     * answer may still come, or 'X' when none can. Only slots at or above minConfidence are
     * compared.
     */
    private char evaluatePremise( int premiseParam, Counter countA )
    {
        boolean match = false; // Premise matches an attr value
        int cmp = 0;
        // Separate true and false conditions
        float trueValue = 0, falseValue = 0;
        int trueIndex = -1, falseIndex = -1;
        boolean checkUnknown = false;
        // Loop on all values of the attribute named in the premise
        countA.value = premises[ premiseParam ].attr;

        // In forward mode an attribute already marked failed fails the premise without its slots
        // being read.
        if ( !backwardMode && attributes[ countA.value ].failed )
            return 'X';

        do
        {
            float conf;

            // An operator the type does not support sets conf to 0, so that slot neither proves
            // nor refutes the premise.
            if (( conf = attributes[ countA.value ].confidence ) >= minConfidence )
                switch ( attributes[ countA.value ].type )
                {
                case 'B':

                    // Booleans match when both are true or both false; '!' inverts the match and
                    // '?' matches any determined value.
                    match = (( attributes[ countA.value ].truthValue &&
                            premises[ premiseParam ].truthValue ) ||
                            ( !attributes[ countA.value ].truthValue &&
                            !premises[ premiseParam ].truthValue ));

                    switch ( premises[ premiseParam ].operator )
                    {
                    case '!':
                        match = !match;
                        break;

                    case '=':
                        break;

                    case '?': // Has been determined
                        match = true;
                        break;

                    default:
                        conf = 0;
                        break;
                    }

                    break;

                case 'N':

                    // 'g' and 'l' are the stored forms of >= and <=.
                    switch ( premises[ premiseParam ].operator )
                    {
                    case '!':
                        match = attributes[ countA.value ].numberValue !=
                                premises[ premiseParam ].numberValue;
                        break;

                    case '<':
                        match = attributes[ countA.value ].numberValue <
                                premises[ premiseParam ].numberValue;
                        break;

                    case '=':
                        match = attributes[ countA.value ].numberValue ==
                                premises[ premiseParam ].numberValue;
                        break;

                    case '>':
                        match = attributes[ countA.value ].numberValue >
                                premises[ premiseParam ].numberValue;
                        break;

                    case '?': // Has been determined
                        match = true;
                        break;

                    case 'g':
                        match = attributes[ countA.value ].numberValue >=
                                premises[ premiseParam ].numberValue;
                        break;

                    case 'l':
                        match = attributes[ countA.value ].numberValue <=
                                premises[ premiseParam ].numberValue;
                        break;

                    default:
                        conf = 0;
                        break;
                    }

                    break;

                case 'S':

                    // Strings compare after upper-casing, so red equals RED, and '<', '>', 'g' and
                    // 'l' use that lexicographic order. '?' needs no comparison.
                    if ( premises[ premiseParam ].operator != '?' )
                        cmp = attributes[ countA.value ].textValue.toUpperCase().
                                compareTo( premises[ premiseParam ].text.toUpperCase());

                    switch ( premises[ premiseParam ].operator )
                    {
                    case '!':
                        match = cmp != 0;
                        break;

                    // ':' also matches any of the alternatives stored in values, starting at
                    // firstAlternative and running for alternativeCount entries.
                    case ':':
                        match = cmp == 0;

                        if ( !match )
                        {
                            for ( int j = premises[ premiseParam ].firstAlternative;
                                    ( j < premises[ premiseParam ].firstAlternative +
                                    premises[ premiseParam ].alternativeCount ) &&
                                    (( match =
                                    (( cmp =
                                    attributes[ countA.value ].textValue.
                                    toUpperCase().compareTo(
                                    values[ j ].toUpperCase())) == 0 )) ==
                                    false ); j++ )
                                ;
                        }

                        break;

                    case '<':
                        match = cmp < 0;
                        break;

                    case '=':
                        match = cmp == 0;
                        break;

                    case '>':
                        match = cmp > 0;
                        break;

                    case '?': // Has been determined
                        match = true;
                        break;

                    case 'g':
                        match = cmp >= 0;
                        break;

                    case 'l':
                        match = cmp <= 0;
                        break;

                    // 'x', written !: in the file, is true only when the value equals neither the
                    // comparand nor any alternative.
                    case 'x':

                        if ( cmp == 0 )
                        {
                            match = false;
                            break;
                        }

                        match = true;

                        for ( int j = premises[ premiseParam ].firstAlternative;
                                j < ( premises[ premiseParam ].firstAlternative +
                                premises[ premiseParam ].alternativeCount ); j++ )
                            if (( cmp =
                                    attributes[ countA.value ].textValue.toUpperCase().
                                    compareTo( values[ j ].toUpperCase())) == 0 )
                            {
                                match = false;
                                break;
                            }

                        break;

                    default:
                        conf = 0;
                        break;
                    }

                    break;

                default:
                    break;
                }

            // The strongest match and the strongest contradiction are kept separately. A slot of a
            // multi-value attribute that is not failed and is still below minConfidence keeps the
            // premise open.
            if ( match && conf > trueValue ) // Best match so far
            {
                trueValue = conf;
                trueIndex = countA.value;
            }
            else if ( !attributes[ countA.value ].failed && attributes[
                    countA.value ].confidence < minConfidence &&
                    attributes[ countA.value ].maxValues > 1 )
                checkUnknown = true;
            else if ( !match && conf > falseValue ) // Best falsehood so far
            {
                falseValue = conf;
                falseIndex = countA.value;
            }

            countA.value = attributes[ countA.value ].nextSlot;
        }
        while ( countA.value != -1 );

        // Ties go to true: a match at 85 against a contradiction at 85 gives 'T', but against 90
        // it does not, and with no slot left open the premise is then 'F' at 90.
        if (( trueValue >= falseValue ) && ( trueValue >= minConfidence ))
        {
            countA.value = trueIndex;
            return 'T';
        }

        // An open slot outranks a contradiction, so a multi-valued attribute can still gain a
        // matching value.
        if ( checkUnknown )
            return 'U';

        if ( falseValue >= minConfidence )
        {
            countA.value = falseIndex;
            return 'F';
        }

        // A multi-value attribute with every slot settled, and a single-value attribute already
        // marked failed, can no longer match and report 'X'. Anything else stays unknown.
        if ( !checkUnknown && ( attributes[ premises[ premiseParam ].attr ].maxValues > 1 ))
            return 'X';

        if (( attributes[ premises[ premiseParam ].attr ].maxValues == 1 ) &&
                attributes[ premises[ premiseParam ].attr ].failed )
            return 'X';

        return 'U';
    }

    /**
     * Re-evaluates each rule still at 'U' that uses the slot in a premise, with inverse set, so
     * rules that cannot decide yet stay open instead of pushing goals. A rule that fires in
     * forward mode chains further from its own conclusions inside evaluateRule. Returns the last
     * code, or the first above 100.
     */
    private int forwardChainFromAttr( int attrParam )
    {
        boolean fired = false;
        int j = 0;

        if ( traceEnabled )
            debugArea.append( "FORWARD CHAIN: " + attributes[ attrParam ].name +
                "=" + attrValueString( attrParam ) + " (" + attributes[ attrParam ].confidence + "%)\n" );

        for ( int k = attributes[ attrParam ].premiseLinks; k != -1; k = ruleLinks[ k ].next )
        {
            int l = ruleLinks[ k ].rule;

            if ( rules[ l ].status == 'U' )
            {
                if (( j = evaluateRule( l, true )) > 100 )
                    return j;

                fired = true;
            }
        }

        if ( traceEnabled && fired == false )
            debugArea.append( ">No eligible rules for: " +
                attributes[ attrParam ].name + "\n" );

        return j;
    }

    // All initialization is done here on the first paint
    @Override
    public void paint( Graphics graphics )
    {
        super.paint( graphics );

        // Setup runs once: the applet's size, parameters, start screen and tables are prepared on
        // the first paint, and initPending is cleared afterwards even if setup threw.
        if ( initPending )
        {
            // Panel size is needed for the layout
            Dimension d = getSize();
            Insets insets = getInsets();
            // Width inside the insets, kept as panelWidth for fitting text.
            int w = d.width - insets.right - insets.left;
            e2gRuleEngine eg = this;
            Container dark = getContentPane();
            eg.errorPanel.setLayout( new FlowLayout( FlowLayout.CENTER, 1, 1 ));
            eg.bottomPanel.setLayout( new FlowLayout( FlowLayout.CENTER, 1, 1 ));
            eg.mainPanel.setLayout( new FlowLayout( FlowLayout.CENTER, 0, 0 ));

            try
            {
                // KBURL has no default; without it the URL stays null until restartE2g supplies
                // one.
                eg.knowledgeBaseUrl = eg.getParameterOrDefault( "KBURL", null );
                String debugParam = eg.getParameterOrDefault( "DEBUG", "false" );
                eg.appTitle = eg.getParameterOrDefault( "APPTITLE", "" );
                eg.appSubtitle = eg.getParameterOrDefault( "APPSUBTITLE", "" );
                String startParam = eg.getParameterOrDefault( "STARTBUTTON", "Start the consultation" );
                String colorParam = eg.getParameterOrDefault( "BGCOLOR", "#ffff00" );
                String tcolorParam = eg.getParameterOrDefault( "TITLECOLOR", "#0000ff" );
                String pcolorParam = eg.getParameterOrDefault( "PROMPTCOLOR", "#000000" );
                String promptParam = eg.getParameterOrDefault( "PROMPTFIRST", "FALSE" );
                String reflagParam = eg.getParameterOrDefault( "REFLAG", "TRUE" );
                eg.kbEncoding = eg.getParameterOrDefault( "KBENCODING", "" );
                eg.htmlEncoding = eg.getParameterOrDefault( "HTMLENCODING", "" );
                eg.dialogFont = eg.getParameterOrDefault( "DIALOGFONT", "Arial Unicode MS" );
                eg.monoFont = eg.getParameterOrDefault( "MONOFONT", "Monospaced" );
                String wordWrap = eg.getParameterOrDefault( "WORDWRAP", "TRUE" );
                eg.jsCallback = eg.getParameterOrDefault( "JSFUNCTION", null );
                String proSize;

                // "0" keeps the present size, a number replaces it and anything else gives 11.
                if ( !( proSize = eg.getParameterOrDefault( "PROMPTSIZE", "11" )).equalsIgnoreCase( "0" ))
                    try
                    {
                        eg.promptFontSize = Integer.valueOf( proSize );
                    }
                    catch ( NumberFormatException numberFormatException )
                    {
                        eg.promptFontSize = 11;
                    }

                String logoParam = eg.getParameterOrDefault( "NOLOGO", "FALSE" );
                eg.disclaimer = eg.getParameterOrDefault( "DISCLAIMER", "" );
                // ---
                // Set sizes and fonts for some controls
                // ---
                UIManager.put( "Button.font", new Font( eg.dialogFont, Font.BOLD, eg.promptFontSize ));
                UIManager.put( "Label.font", new Font( eg.dialogFont, Font.BOLD, eg.promptFontSize ));
                UIManager.put( "CheckBox.font", new Font( eg.dialogFont, Font.BOLD, eg.promptFontSize ));
                UIManager.put( "RadioButton.font", new Font( eg.dialogFont, Font.BOLD, eg.promptFontSize ));
                UIManager.put( "ComboBox.font", new Font( eg.dialogFont, Font.BOLD, eg.promptFontSize ));
                UIManager.put( "TextField.font", new Font( eg.monoFont, Font.PLAIN, eg.promptFontSize ));
                UIManager.put( "TextArea.font", new Font( eg.monoFont, Font.PLAIN, eg.promptFontSize ));
                eg.fontMetrics = eg.getFontMetrics( UIManager.getFont( "Label.font" ));
                eg.bgColor     = parseHexColor( colorParam, Color.white );
                eg.titleColor  = parseHexColor( tcolorParam, Color.black );
                eg.promptColor = parseHexColor( pcolorParam, Color.black );
                eg.startButton = new JButton( startParam );
                eg.startButton.addActionListener( eg );
                // Flags are true only for the text TRUE in any case. REFLAG and WORDWRAP default
                // to TRUE; DEBUG, PROMPTFIRST and NOLOGO to FALSE.
                eg.debugEnabled = debugParam.equalsIgnoreCase( "TRUE" ) ? true :
                        false;
                eg.promptFirst  = promptParam.equalsIgnoreCase( "TRUE" ) ? true :
                        false;
                eg.backwardMode = reflagParam.equalsIgnoreCase( "TRUE" ) ? true :
                        false;
                eg.wrapWords    = wordWrap.equalsIgnoreCase( "TRUE" ) ? true :
                        false;
                eg.hideLogo     = logoParam.equalsIgnoreCase( "TRUE" ) ? true : false;
                eg.startPanel.setBackground( eg.bgColor );
                Font titleFont = new Font( "Arial Unicode MS", Font.BOLD, 20 );
                Font subtitleFont = new Font( "Arial Unicode MS", Font.BOLD, 14 );
                // The start screen is a one-column grid of spacer, title, subtitle and Start
                // button, with row weights 20, 25, 22 and 33 sharing the height.
                GridBagLayout gridBag = new GridBagLayout();
                GridBagConstraints c = new GridBagConstraints();
                eg.startPanel.setLayout( gridBag );
                // ---
                // Blank space at top
                // ---
                c.gridx       = 0; // Column number
                c.gridy       = 0; // Row number
                c.weightx     = 100; // Column's width relative to others
                c.weighty     = 20; // Row's height relative to others
                c.gridwidth   = 1; // 1 column wide
                c.gridheight  = 1; // 1 row high
                c.fill        = GridBagConstraints.BOTH;
                c.anchor      = GridBagConstraints.CENTER;
                JPanel junk = new JPanel();
                junk.setBackground( eg.bgColor );
                junk.setLayout( new FlowLayout( FlowLayout.CENTER ));
                // The logo is sized to the panel width and placed above the start panel.
                LogoPanel logo = new LogoPanel( eg.bgColor );
                logo.setSize( w, 60 );
                gridBag.setConstraints( junk, c );
                eg.startPanel.add( junk );
                // ---
                // Title
                // ---
                c.gridx       = 0;
                c.gridy       = 1;
                c.weightx     = 100;
                c.weighty     = 25;
                c.gridwidth   = 1;
                c.gridheight  = 1;
                c.fill        = GridBagConstraints.BOTH;
                c.anchor      = GridBagConstraints.CENTER;
                eg.titleLabel.setFont( titleFont );
                eg.titleLabel.setForeground( eg.titleColor );
                eg.titleLabel.setHorizontalAlignment( JLabel.CENTER );
                gridBag.setConstraints( eg.titleLabel, c );
                eg.titleLabel.setText( eg.appTitle );
                eg.startPanel.add( eg.titleLabel );
                // ---
                // Subtitle below title
                // ---
                c.gridx       = 0;
                c.gridy       = 2;
                c.weightx     = 100;
                c.weighty     = 22;
                c.gridwidth   = 1;
                c.gridheight  = 1;
                c.fill        = GridBagConstraints.BOTH;
                c.anchor      = GridBagConstraints.CENTER;
                eg.subtitleLabel.setFont( subtitleFont );
                eg.subtitleLabel.setForeground( eg.titleColor );
                eg.subtitleLabel.setHorizontalAlignment( JLabel.CENTER );
                gridBag.setConstraints( eg.subtitleLabel, c );
                eg.subtitleLabel.setText( eg.appSubtitle );
                eg.startPanel.add( eg.subtitleLabel );
                // ---
                // Start button at bottom
                // ---
                c.gridx       = 0;
                c.gridy       = 3;
                c.weightx     = 100;
                c.weighty     = 33;
                c.gridwidth   = 1;
                c.gridheight  = 1;
                c.fill        = GridBagConstraints.SOUTH;
                c.anchor      = GridBagConstraints.CENTER;
                gridBag.setConstraints( eg.startButton, c );
                eg.startPanel.add( eg.startButton );
                dark.add( logo );
                dark.add( eg.startPanel );
                eg.validate();
                eg.repaint();
                // -----
                // Init arrays
                // -----
                eg.goalStack = new GridSize[ 200 ];
                eg.goalTop = -1;
                eg.rules = new LabelBox[ 600 ];
                eg.ruleCount = 0;
                eg.premises = new Token[ 3600 ];
                eg.premiseCount = 0;
                eg.conclusions = new Attribute[ 3600 ];
                eg.conclusionCount = 0;
                eg.attributes = new RenderOptions[ 600 ];
                eg.attrCount = 0;
                eg.prompts = new ParseState[ 600 ];
                eg.promptCount = 0;
                eg.values = new String[ 2000 ];
                eg.valueCount = 0;
                eg.askedAttrs = new int[ 600 ];
                eg.askedCount = 0;
                eg.previousAnswers = new Attribute[ 600 ];
                eg.previousCount = 0;
                eg.ruleLinks = new Viewport[ 4000 ];
                eg.linkCount = 0;
                eg.infoLinks = new String[ 100 ][ 3 ];
                eg.infoLinkCount = 0;
                eg.formats = new String[ 600 ][ 2 ];
                eg.formatCount = 0;
                eg.goalIndices = new int[ 20 ];
                eg.unknownAttrs = new int[ 50 ];
                eg.explainedAttrs = new int[ 600 ];
                eg.minConfidence = 80; // Unless changed in KB
                eg.invalidInput = "";
                eg.panelWidth   = w;
            }
            catch ( Exception exception )
            {
                // Any failure during setup shows ERROR150 in the status bar.
                eg.getAppletContext().showStatus( "ERROR150" );
            }

            initPending = false;
        }
    }

    /**
     * Accepts six hex digits with an optional leading '#', in any case; anything else returns
     * defaultC. "#00ff80" gives red 0, green 255 and blue 128.
     */
    private static Color parseHexColor( String color, Color defaultC )
    {
        int start;
        Color c = defaultC;
        color = color.toUpperCase();

        if ( color.length() == 6 )
            start = 0;
        else if (( color.length() == 7 ) && ( color.charAt( 0 ) == '#' ))
            start = 1;
        else
            return defaultC;

        for ( int i = start; i < start + 6; i++ )
            if ( "01234567890ABCDEF".indexOf( color.charAt( i )) < 0 )
                start = -1;

        if ( start > -1 )
        {
            int r = Integer.valueOf( color.substring( start, start + 2 ), 16 );
            int g = Integer.valueOf( color.substring(( start + 2 ), ( start + 4 )), 16 );
            int b = Integer.valueOf( color.substring(( start + 4 ), ( start + 6 )), 16 );
            c = new Color( r, g, b );
        }

        if ( start < 0 )
            return defaultC;

        return c;
    }

    /**
     * Shows the Go Back screen: a combo of the prompt texts of the answered attributes, in the
     * order asked, beside the button that reloads from the chosen one. Finish replaces Return when
     * the goal stack is empty.
     */
    private int showAnswerHistory()
    {
        FlowLayout flow;

        mainPanel.removeAll();
        buttonPanel.removeAll();
        Container contentPane = getContentPane();
        contentPane.removeAll();
        mainPanel = new JPanel();
        flow = new FlowLayout( FlowLayout.CENTER, 1, 1 );
        buttonPanel.setLayout( flow );
        buttonPanel.setForeground( Color.black );
        buttonPanel.setBackground( bgColor );
        buttonPanel.add( reviewGoalButton );
        goalCombo = new JComboBox();

        // Entries are trimmed to panelWidth less the widths of the Go Back and Return buttons and
        // a three-W margin.
        for ( int tempInt = 0; tempInt < askedCount; tempInt++ )
            goalCombo.addItem( truncateLabel( "",
                values[ prompts[ attributes[ askedAttrs[ tempInt ]].promptIndex ].
                    start ], panelWidth - goBackButton.getWidth() -
                returnButton.getWidth() - fontMetrics.stringWidth( "WWW" )));

        buttonPanel.add( goalCombo );

        if ( goalTop < 0 )
            buttonPanel.add( finishButton );
        else
            buttonPanel.add( returnButton );

        if ( !hideLogo )
        {
            LogoPanel logo = new LogoPanel( bgColor );
            logo.setMaximumSize( new Dimension( logo.getMaximumSize().width, 65 ));
            logo.setPreferredSize( new Dimension( logo.getMaximumSize().width, 65 ));
            mainPanel.add( logo );
        }

        mainPanel.setBackground( bgColor );
        JLabel resultText = new JLabel( selectPromptHint );
        resultText.setForeground( promptColor );
        resultText.setBackground( bgColor );
        mainPanel.add( resultText );
        mainPanel.add( buttonPanel );
        contentPane.add( mainPanel );
        validate();
        return 0;
    }

    /**
     * Builds the prompt for one attribute: its text wrapped to the panel, the controls for its
     * mode, an optional confidence row and the buttons. Answers restored by Go Back preselect the
     * controls. previousCount is then cleared, so they apply to this screen only, and the
     * attribute is marked asked so it is not prompted again before a restart.
     */
    private int showPromptScreen( int attrParam )
    {
        // Row height derived from the prompt font size.
        int viewBorder = promptFontSize + 5;
        int promptIndex = attributes[ attrParam ].promptIndex;
        char tempChar = prompts[ promptIndex ].symbol;
        int j = prompts[ promptIndex ].start;
        int k = prompts[ promptIndex ].end;
        promptPanel = new JPanel();

        // Save any numeric limits:
        if ( tempChar == 'N' )
        {
            // A range needs exactly two value lines after the text, that is end 3. A parse failure
            // clears both limits at that point, and a maximum not above the minimum clears both;
            // lines "1" and "10" allow 1 to 10.
            numericMin = numericMax = 0;

            for ( int tempInt = 0; ( tempInt < k - 1 ) && ( k == 3 ); tempInt++ )
                try
                {
                    double tempDouble =
                        Double.valueOf( values[ j + tempInt + 1 ].trim());

                    if ( tempInt == 0 )
                        numericMin = tempDouble;
                    else
                        numericMax = tempDouble;
                }
                catch ( NumberFormatException numberFormatException )
                {
                    numericMin = numericMax = 0;
                }

            if ( numericMax <= numericMin )
                numericMin = numericMax = 0;
        }

        mainPanel.removeAll();
        promptPanel.removeAll();
        buttonPanel.removeAll();
        Container contentPane = getContentPane();
        contentPane.removeAll();
        // Components appear in separate lines
        contentPane.setLayout( new BoxLayout( contentPane, BoxLayout.Y_AXIS ));
        mainPanel = new JPanel();
        mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.Y_AXIS ));
        confidencePanel = new JPanel();
        // The confidence row and the button row are capped at three row heights and prefer two,
        // which keeps them compact in the vertical box layout.
        confidencePanel.setMaximumSize( new Dimension(
                confidencePanel.getMaximumSize().width, viewBorder * 3 ));
        confidencePanel.setPreferredSize( new Dimension(
                confidencePanel.getMaximumSize().width, viewBorder << 1 ));
        FlowLayout flow = new FlowLayout( FlowLayout.CENTER, 0, 0 );
        confidencePanel.setLayout( flow );
        confidencePanel.setBackground( bgColor );
        confidenceGroup = new ButtonGroup();
        confidenceLowLabel   = new JLabel( lowConfidenceLabel );
        confidenceLowLabel.setForeground( promptColor );
        confidencePanel.add( confidenceLowLabel );
        confidenceButtons  = new JRadioButton[ 6 ]; // 50-100% in 10% steps

        for ( int tempInt = 0; tempInt < 6; tempInt++ )
        {
            confidenceButtons[ tempInt ] = new JRadioButton( "" );
            confidenceButtons[ tempInt ].setForeground( promptColor );
            confidenceButtons[ tempInt ].setBackground( bgColor );
            confidencePanel.add( confidenceButtons[ tempInt ]);
            confidenceGroup.add( confidenceButtons[ tempInt ]);
        }

        // Defaults to 100 percent.
        confidenceButtons[ 5 ].setSelected( true );
        int k2;

        // A restored factor selects its button: 70 gives (70 - 50) / 10 = 2.
        if ( previousCount > 0 && ( k2 = ( int )previousAnswers[ previousCount - 1 ].factor ) >= 50 )
            confidenceButtons[ ( k2 - 50 ) / 10 ].setSelected( true );

        confidenceHighLabel  = new JLabel( highConfidenceLabel );
        confidenceHighLabel.setForeground( promptColor );
        confidencePanel.add( confidenceHighLabel );
        // Left alignment on every stacked panel keeps BoxLayout from offsetting them against one
        // another.
        confidencePanel.setAlignmentX( JPanel.LEFT_ALIGNMENT );
        String attrName = attributes[ attrParam ].name;
        infoLinkUrl = "";

        // The first INFOLINK row naming this attribute, matched without case, supplies the page
        // behind the ? button.
        for ( int tempInt = 0; tempInt < infoLinkCount; tempInt++ )
            if ( attrName.equalsIgnoreCase( infoLinks[ tempInt ][ 0 ]) &&
                    infoLinks[ tempInt ][ 1 ].length() == 0 )
            {
                infoLinkUrl = infoLinks[ tempInt ][ 2 ];
                break;
            }

        flow = new FlowLayout( FlowLayout.CENTER, 1, 1 );
        buttonPanel.setLayout( flow );
        buttonPanel.setForeground( Color.black );
        buttonPanel.setBackground( bgColor );

        if ( infoLinkUrl.length() > 0 )
            buttonPanel.add( infoButton );

        buttonPanel.add( submitButton );
        buttonPanel.add( whyAskButton );

        // Go Back is offered once at least one answer has been given.
        if ( askedCount > 0 )
            buttonPanel.add( goBackButton );

        buttonPanel.add( restartButton );
        buttonPanel.setMaximumSize( new Dimension(
                buttonPanel.getMaximumSize().width, viewBorder * 3 ));
        buttonPanel.setPreferredSize( new Dimension(
                buttonPanel.getMaximumSize().width, viewBorder << 1 ));
        buttonPanel.setAlignmentX( JPanel.LEFT_ALIGNMENT );
        BoxLayout boxLayout = new BoxLayout( promptPanel, BoxLayout.Y_AXIS );
        promptPanel.setLayout( boxLayout );
        promptPanel.setForeground( promptColor );
        promptPanel.setBackground( bgColor );
        String promptText = values[ j ];
        int tempInt;

        // Split the prompt text into lines that fit the panel width
        while (( tempInt = findLineBreak( promptText, panelWidth )) != 0 )
        {
            textLabel = new JLabel( promptText.substring( 0, tempInt ));
            textLabel.setForeground( promptColor );
            promptPanel.add( textLabel );

            // The whole remainder fitted on this line.
            if ( tempInt >= promptText.length())
                break;

            // The next line starts after the break, with leading spaces trimmed.
            promptText = promptText.substring( tempInt, promptText.length()).trim();
        }

        promptPanel.add( new JLabel( " " ));
        optionCount   = k; // End index equals number of values + 1
        choiceCount   = k;
        // Room for 15 choices per prompt, or for all of a longer prompt's values.
        choiceButtons = new JRadioButton[ Math.max( 15, k ) ];
        checkBoxes    = new JCheckBox[ Math.max( 15, k ) ];

        // MULTCHOICE and FORCEDCHOICE get one radio button per choice not eliminated. FORCEDCHOICE
        // preselects its last choice unless an answer is being restored.
        if ( tempChar == 'M' || tempChar == 'F' )
        {
            boolean indexB = false;
            choiceGroup  = new ButtonGroup();
            int indexA = 0;

            for ( int tempInt2 = 0; tempInt2 < choiceCount - 1; tempInt2++ )
                if ( !isEliminated( promptIndex, tempInt2 ))
                {
                    if (( tempChar == 'F' ) && ( tempInt2 == choiceCount - 2 ) && ( previousCount == 0 ))
                        choiceButtons[ indexA ] = new JRadioButton(
                                truncateLabel( "WWW", values[ j + tempInt2 +
                            1 ], panelWidth ), true );
                    else
                        choiceButtons[ indexA ] = new JRadioButton(
                                truncateLabel( "WWW",
                                values[ j + tempInt2 + 1 ], panelWidth ), false );

                    // A restored answer selects the choice equal to its key.
                    if ( previousCount > 0 && previousAnswers[ previousCount - 1 ].key.equals(
                            values[ j + tempInt2 + 1 ]))
                    {
                        choiceButtons[ indexA ].setSelected( true );
                        indexB = true;
                    }

                    choiceButtons[ indexA ].setBackground( bgColor );
                    choiceButtons[ indexA ].setForeground( promptColor );
                    choiceGroup.add( choiceButtons[ indexA ]);
                    choiceButtons[ indexA ].setPreferredSize( new Dimension(
                            choiceButtons[ indexA ].getPreferredSize().width,
                            viewBorder ));
                    choiceButtons[ indexA ].setAlignmentX( JButton.LEFT_ALIGNMENT );
                    promptPanel.add( choiceButtons[ indexA ]);
                    indexA++;
                }

            // MULTCHOICE adds No response, selected when nothing was restored; without it the
            // first button is preselected.
            if (( tempChar == 'M' ) && ( indexA > 0 ))
            {
                // Add a "No response" button
                choiceButtons[ indexA ] =
                    new JRadioButton( noResponseLabel, ( indexB == false ));
                choiceButtons[ indexA ].setPreferredSize( new Dimension(
                        choiceButtons[ indexA ].getPreferredSize().width, viewBorder ));
                choiceButtons[ indexA ].setAlignmentX( JButton.LEFT_ALIGNMENT );
                choiceButtons[ indexA ].setBackground( bgColor );
                choiceButtons[ indexA ].setForeground( promptColor );
                promptPanel.add( choiceButtons[ indexA ]);
                choiceGroup.add( choiceButtons[ indexA ]);
                indexA++;
            }
            else if (( indexB == false ) && ( indexA > 0 ))
                choiceButtons[ 0 ].setSelected( true );

            // choiceCount becomes the number of buttons shown.
            choiceCount = indexA;

            // No button means every choice was eliminated; the notice names the ELIM attribute.
            if ( indexA == 0 )
                promptPanel.add( new JLabel( "[" +
                        attributes[ prompts[ promptIndex ].elimAttr ].name + "] " +
                        allEliminatedText ));
        }
        else if ( tempChar == 'A' )
        {
            // ALLCHOICE gets a check box per remaining choice, ticked when any restored answer has
            // that value.
            int indexA = 0;

            for ( int tempInt2 = 0; tempInt2 < optionCount - 1; tempInt2++ )
                if ( !isEliminated( promptIndex, tempInt2 ))
                {
                    checkBoxes[ indexA ] = new JCheckBox(
                            truncateLabel( "WWW", values[ j + tempInt2 + 1 ], panelWidth ));
                    checkBoxes[ indexA ].setSelected( false );

                    if ( previousCount > 0 )
                        for ( int tempInt3 = 0; tempInt3 < previousCount; tempInt3++ )
                            if ( previousAnswers[ tempInt3 ].key.equals( values[
                                    j + tempInt2 + 1 ]))
                            {
                                checkBoxes[ indexA ].setSelected( true );
                                break;
                            }

                    checkBoxes[ indexA ].setBackground( bgColor );
                    checkBoxes[ indexA ].setForeground( promptColor );
                    checkBoxes[ indexA ].setPreferredSize( new Dimension(
                            checkBoxes[ indexA ].getPreferredSize().width, viewBorder ));
                    checkBoxes[ indexA ].setAlignmentX( JButton.LEFT_ALIGNMENT );
                    promptPanel.add( checkBoxes[ indexA ]);
                    indexA++;
                }

            // optionCount becomes the number of boxes plus one.
            optionCount = indexA + 1;

            if ( indexA == 0 )
                promptPanel.add( new JLabel( "[" +
                        attributes[ prompts[ promptIndex ].elimAttr ].name + "] " +
                        allEliminatedText ));
        }
        else if ( tempChar == 'C' )
        {
            // CHOICE gets a combo of the remaining choices with No response last; a restored
            // answer selects its entry, otherwise No response is selected.
            int j2 = 0;
            choiceCombo = new JComboBox();
            boolean indexB = false;

            for ( int tempInt2 = 0; tempInt2 < optionCount - 1; tempInt2++ )
                if ( !isEliminated( promptIndex, tempInt2 ))
                {
                    choiceCombo.addItem( truncateLabel( "WWW",
                        values[ j + tempInt2 + 1 ], panelWidth ));

                    if (( previousCount > 0 ) && ( previousAnswers[ previousCount - 1 ].key.equals( values[ j + tempInt2 + 1 ])))
                    {
                        choiceCombo.setSelectedIndex( j2 );
                        indexB = true;
                    }

                    j2++;
                }

            choiceCombo.addItem( noResponseLabel );
            choiceCombo.setBackground( Color.white );
            choiceCombo.setForeground( Color.black );

            if ( indexB == false )
            {
                // No previous answer, select "No response"
                choiceCombo.setSelectedIndex( j2 );
            }

            choiceCombo.setMaximumSize( new Dimension(
                    choiceCombo.getPreferredSize().width, viewBorder + 5 ));
            choiceCombo.setPreferredSize( new Dimension(
                    choiceCombo.getPreferredSize().width, viewBorder + 5 ));
            choiceCombo.setAlignmentX( JButton.LEFT_ALIGNMENT );
            promptPanel.add( choiceCombo );

            if ( choiceCombo.getItemCount() == 1 )
                // Only "No response" left
                promptPanel.add( new JLabel( "[" +
                        attributes[ prompts[ promptIndex ].elimAttr ].name + "] " +
                        allEliminatedText ));
        }
        else if ( tempChar == 'Y' )
        {
            // YESNO offers yes, no and No response, the last preselected. A restored answer
            // selects yes when true and no otherwise.
            choiceGroup = new ButtonGroup();
            choiceCount = 3;
            choiceButtons[ 0 ] = new JRadioButton( yesLabel, false );
            choiceButtons[ 0 ].setBackground( bgColor );
            choiceButtons[ 0 ].setForeground( promptColor );
            promptPanel.add( choiceButtons[ 0 ]);
            choiceGroup.add( choiceButtons[ 0 ]);
            choiceButtons[ 1 ] = new JRadioButton( noLabel, false );
            choiceButtons[ 1 ].setBackground( bgColor );
            choiceButtons[ 1 ].setForeground( promptColor );
            promptPanel.add( choiceButtons[ 1 ]);
            choiceGroup.add( choiceButtons[ 1 ]);
            choiceButtons[ 2 ] = new JRadioButton( noResponseLabel, true );

            if ( previousCount > 0 )
            {
                if ( previousAnswers[ 0 ].truthValue )
                    choiceButtons[ 0 ].setSelected( true );
                else if ( previousAnswers[ 0 ].truthValue == false )
                    choiceButtons[ 1 ].setSelected( true );
            }

            choiceButtons[ 2 ].setBackground( bgColor );
            choiceButtons[ 2 ].setForeground( promptColor );
            promptPanel.add( choiceButtons[ 2 ]);
            choiceGroup.add( choiceButtons[ 2 ]);

            for ( tempInt = 0; tempInt < 3; tempInt++ )
            {
                choiceButtons[ tempInt ].setPreferredSize( new Dimension(
                        choiceButtons[ tempInt ].getPreferredSize().width, viewBorder ));
                choiceButtons[ tempInt ].setAlignmentX( JButton.LEFT_ALIGNMENT );
            }
        }
        else if ( tempChar == 'N' )
        {
            // The numeric field opens with the rejected input, if any; a restored number replaces
            // it.
            answerField = new JTextField( invalidInput, 12 );
            answerField.setBackground( Color.white );
            answerField.requestFocus();
            answerField.setMaximumSize( new Dimension(
                    answerField.getPreferredSize().width, viewBorder + 5 ));
            answerField.setPreferredSize( new Dimension(
                    answerField.getPreferredSize().width, viewBorder + 5 ));
            promptPanel.add( answerField );

            if ( previousCount > 0 )
                answerField.setText( Double.valueOf( previousAnswers[ 0 ].numberValue ).toString());
        }
        else if ( tempChar == 'T' )
        {
            // The text field opens with a single space, which Submit trims away; a restored answer
            // replaces it.
            answerField = new JTextField( " ", 80 );
            answerField.requestFocus();
            answerField.setMaximumSize( new Dimension(
                    answerField.getPreferredSize().width, viewBorder + 5 ));
            answerField.setPreferredSize( new Dimension(
                    answerField.getPreferredSize().width, viewBorder + 5 ));
            promptPanel.add( answerField );

            if ( previousCount > 0 )
                answerField.setText( previousAnswers[ 0 ].key );
        }

        promptPanel.add( new JLabel( " " ));

        // The confidence row appears only for prompts declared with CF.
        if ( prompts[ promptIndex ].askConfidence )
            // Add option to edit % confidence
            promptPanel.add( confidencePanel );

        contentPane.setBackground( bgColor );

        if ( !hideLogo )
        {
            LogoPanel logo = new LogoPanel( bgColor );
            // Maximum and preferred heights of 65 keep the box layout from stretching the logo.
            logo.setMaximumSize( new Dimension( logo.getMaximumSize().width, 65 ));
            logo.setPreferredSize( new Dimension( logo.getMaximumSize().width, 65 ));
            contentPane.add( logo );
        }

        // -----
        // Title row
        // -----
        JPanel titlePanel = new JPanel( new FlowLayout( FlowLayout.CENTER ));
        JLabel titleHeading = new JLabel( appTitle );
        titlePanel.setMaximumSize( new Dimension(
                titlePanel.getMaximumSize().width, viewBorder << 1 ));
        titlePanel.setPreferredSize( new Dimension(
                titlePanel.getMaximumSize().width, viewBorder << 1 ));
        titlePanel.setBackground( bgColor );
        titleHeading.setBackground( bgColor );
        titleHeading.setForeground( titleColor );
        titlePanel.add( titleHeading );
        titlePanel.setAlignmentX( JPanel.LEFT_ALIGNMENT );
        contentPane.add( titlePanel );
        // -----
        // Prompt controls and buttons
        // -----
        promptPanel.add( buttonPanel );
        promptPanel.setAlignmentX( JPanel.LEFT_ALIGNMENT );
        mainPanel.add( promptPanel );
        mainPanel.setAlignmentX( JPanel.LEFT_ALIGNMENT );
        contentPane.add( mainPanel );
        validate();
        previousCount = 0;
        attributes[ attrParam ].asked = true;
        return 0;
    }

    // True if the prompt's value is already held by its ELIM attribute
    private boolean isEliminated( int indexA, int indexB )
    {
        // indexB counts choices from 0, so its text is values[start + indexB + 1].
        int tempInt = prompts[ indexA ].start;

        if ( prompts[ indexA ].elimAttr > -1 )
        {
            boolean eliminate = false;
            int depthIndex;

            // The ELIM attribute is looked up by name so that all its slots are scanned from the
            // first.
            if (( depthIndex = findOrAddAttr( attributes[ prompts[ indexA ].elimAttr ].name, false )) < 0 )
                return false;

            do
            {
                // A slot eliminates the choice when its confidence is strictly above minConfidence
                // and its text equals the choice, ignoring case.
                if (( attributes[ depthIndex ].confidence > minConfidence ) &&
                        attributes[ depthIndex ].textValue.equalsIgnoreCase(
                        values[ tempInt + indexB + 1 ]))
                {
                    eliminate = true;
                    break;
                }
            }
            while (( depthIndex = attributes[ depthIndex ].nextSlot ) != -1 );

            if ( eliminate )
                return true;

            return false;
        }

        return false;
    }

    /**
     * Fits workStr plus label into maxWidth with room for one W. A label too wide loses characters
     * from its end until workStr, the label and "W..." fit, then gets "..." appended; one that
     * fits is returned unchanged. workStr only reserves width and is not part of the result.
     */
    private String truncateLabel( String workStr, String label, int maxWidth )
    {
        int j;

        if (( j = fontMetrics.stringWidth( workStr + label + "W" )) > maxWidth )
        {
            while ( j > maxWidth )
            {
                label = label.substring( 0, label.length() - 1 );
                j     = fontMetrics.stringWidth( workStr + label + "W..." );
            }

            return label + "...";
        }

        return label;
    }

    /**
     * Returns where to cut text for a line of maxWidth pixels: the whole length when text plus
     * "WW" fits, else the start of the last run of spaces before the first prefix that overflows,
     * or that prefix's length when no space came first. If "alpha beta g" is the first prefix too
     * wide, the cut is 10, giving "alpha beta" and leaving "gamma".
     */
    private int findLineBreak( String text, int maxWidth )
    {
        int lastBreak = 0;
        boolean atSpace = false;

        if ( fontMetrics.stringWidth( text + "WW" ) <= maxWidth )
            return text.length();

        int len = text.length();

        for ( int i = 0; i < len; i++ )
        {
            if ( text.charAt( i ) == ' ' )
            {
                // Only the first space of a run is remembered, so a double space breaks before
                // both spaces.
                if ( atSpace == false )
                {
                    lastBreak = i;
                    atSpace   = true;
                }
            }
            else
                atSpace = false;

            if ( getFontMetrics( UIManager.getFont( "Label.font" )).
                    stringWidth( text.substring( 0, i ) + "WW" ) > maxWidth )
            {
                if ( lastBreak > 0 )
                    return lastBreak;

                return i;
            }
        }

        return len;
    }

    /**
     * Prepares a new run: each slot loses its value, confidence and asked, failed and defaulted
     * marks; rules return to 'U' with scale 0, link scales clear and the goal stack is refilled
     * from goalIndices. With value true the answers of the first askedCount asked attributes are
     * put back and askedCount is kept; with false askedCount is zeroed.
     */
    private void resetConsultation( boolean value )
    {
        for ( int tempInt = 0; tempInt < attrCount; tempInt++ )
        {
            attributes[ tempInt ].textValue = "";
            attributes[ tempInt ].truthValue = false;
            attributes[ tempInt ].numberValue = 0;
            attributes[ tempInt ].confidence = 0;
            attributes[ tempInt ].asked = false;

            if ( value )
            {
                String attrName = attributes[ tempInt ].name;
                boolean triggered = false;

                // Matching by name restores every slot of an answered attribute from its own saved
                // copy, with promptedConfidence as its confidence.
                for ( int j2 = 0; j2 < askedCount && triggered == false; j2++ )
                    if ( attrName.equalsIgnoreCase( attributes[ askedAttrs[ j2 ]].name ))
                    {
                        // Restore the answer given at the prompt
                        attributes[ tempInt ].textValue = attributes[ tempInt ].savedTextValue;
                        attributes[ tempInt ].truthValue = attributes[ tempInt ].savedTruthValue;
                        attributes[ tempInt ].numberValue = attributes[ tempInt ].savedNumberValue;
                        attributes[ tempInt ].confidence = attributes[ tempInt ].promptedConfidence;
                        attributes[ tempInt ].asked = true;
                        triggered     = true;
                    }

                // Slots not restored lose their prompt record, so explanations do not report old
                // input.
                if ( triggered == false )
                    attributes[ tempInt ].promptedConfidence = 0;
            }
            else
                attributes[ tempInt ].promptedConfidence = 0;

            attributes[ tempInt ].failed    = false;
            attributes[ tempInt ].defaulted = false;
        }

        for ( int tempInt = 0; tempInt < ruleCount; tempInt++ )
        {
            rules[ tempInt ].status = 'U';
            rules[ tempInt ].scale = 0;
        }

        int tempInt;

        // GOAL attributes go on in file order, leaving the last GOAL on top to be processed first.
        for ( tempInt = 0; tempInt < goalCount; tempInt++ )
        {
            if ( goalStack[ tempInt ] == null )
                goalStack[ tempInt ] = new GridSize( this );

            goalStack[ tempInt ].attr = goalIndices[ tempInt ];
            goalStack[ tempInt ].ruleLink = attributes[ goalStack[ tempInt ].attr ].conclusionLinks;
        }

        goalTop = tempInt - 1;

        if ( !value )
            askedCount = 0;

        for ( int tempInt2 = 0; tempInt2 < linkCount; tempInt2++ )
            ruleLinks[ tempInt2 ].scale = 0; // Clear CF values for explanations
    }

    /**
     * Writes the current state to debugArea: each slot with value, type, confidence, failed and
     * defaulted flags and any default; each rule with status, scale, premises and conclusions;
     * then the goal stack from bottom to top.
     */
    public final void dumpKnowledgeBase()
    {
        StringBuffer tempBuffer = new StringBuffer( 5000 );
        tempBuffer.append( "\n*** DUMP OF CURRENT KNOWLEDGE BASE STATUS ***\n" );
        tempBuffer.append( minConfidenceLabel + " " + minConfidence + "%\n" );
        tempBuffer.append( "ATTRIBUTES:\n" );

        for ( int tempInt = 0; tempInt < attrCount; tempInt++ )
        {
            char type = attributes[ tempInt ].type;
            tempBuffer.append( "Attribute " + ( tempInt + 1 ) + ": " + attributes[ tempInt ].name + "=" +
                attrValueString( tempInt ) + " (" + type + ")(" + attributes[ tempInt ].confidence +
                "%) failed=" + attributes[ tempInt ].failed + " defaulted=" + attributes[ tempInt ].defaulted + " " );

            if ( attributes[ tempInt ].defaultIndex > -1 )
            {
                String defaultText = "";

                if ( type == 'S' )
                    defaultText = conclusions[ attributes[ tempInt ].defaultIndex ].key;
                else if ( type == 'B' )
                    defaultText = conclusions[ attributes[ tempInt ].defaultIndex ].truthValue ? "True" : "False";
                else if ( type == 'N' )
                    defaultText = Double.toString( conclusions[ attributes[ tempInt ].defaultIndex ].numberValue );

                tempBuffer.append( "DEFAULT: " + defaultText + " (" + type + ")(" +
                    conclusions[ attributes[ tempInt ].defaultIndex ].factor + "%)" );
            }

            tempBuffer.append( "\n" );
        }

        tempBuffer.append( "\nRULES:\n" );

        for ( int tempInt = 0; tempInt < ruleCount; tempInt++ )
        {
            tempBuffer.append( "RULE: " + ( tempInt + 1 ) + " [" + rules[ tempInt ].label + "] " +
                "status" + ": " + rules[ tempInt ].status + " (" + rules[ tempInt ].scale + "%)\n" +
                "If" + " " );
            String joinText = rules[ tempInt ].logic == 'A' ? "and" : "or";

            for ( int tempInt2 = rules[ tempInt ].firstPremise; tempInt2 <
                    rules[ tempInt ].firstPremise + rules[ tempInt ].premiseCount; tempInt2++ )
            {
                String valueText = "";
                char type;

                if (( type = attributes[ premises[ tempInt2 ].attr ].type ) == 'S' )
                    valueText = premises[ tempInt2 ].text;
                else if ( type == 'B' )
                    valueText = premises[ tempInt2 ].truthValue ? "True" : "False";
                else if ( type == 'N' )
                    valueText = Double.toString( premises[ tempInt2 ].numberValue );

                int opIndex;
                String opText;

                // Two-character operators are stored as single letters
                if (( opIndex = "lgx".indexOf( premises[ tempInt2 ].operator )) > -1 )
                    opText = "<=>=!:".substring( opIndex << 1, ( opIndex << 1 ) + 2 );
                else
                    opText = "" + premises[ tempInt2 ].operator;

                tempBuffer.append( attributes[ premises[ tempInt2 ].attr ].name + " " + opText + " " +
                    valueText + "(" + type + ") " );

                // Alternatives of ':' and 'x' premises follow the comparand, each marked as a
                // string.
                for ( int tempInt3 = premises[ tempInt2 ].firstAlternative; tempInt3 <
                        premises[ tempInt2 ].firstAlternative + premises[ tempInt2 ].alternativeCount; tempInt3++ )
                    tempBuffer.append( " " + values[ tempInt3 ] + "(S)" );

                if ( tempInt2 < rules[ tempInt ].firstPremise + rules[ tempInt ].premiseCount - 1 )
                    tempBuffer.append( " " + joinText + "\n" );
                else
                    tempBuffer.append( "\n" );
            }

            tempBuffer.append( "Then " );

            for ( int tempInt2 = rules[ tempInt ].firstConclusion; tempInt2 <
                    rules[ tempInt ].firstConclusion + rules[ tempInt ].conclusionCount; tempInt2++ )
            {
                String valueText = "";
                boolean formula = false;

                // Formula conclusions show the text between the braces.
                if ( conclusions[ tempInt2 ].key != null && conclusions[ tempInt2 ].key.length() > 0 &&
                        conclusions[ tempInt2 ].key.charAt( 0 ) == '{' )
                {
                    formula = true;
                    int endIndex;

                    if (( endIndex = conclusions[ tempInt2 ].key.indexOf( '}' )) > -1 )
                        valueText = conclusions[ tempInt2 ].key.substring( 1, endIndex );
                    else
                        valueText = conclusions[ tempInt2 ].key.substring( 1 );
                }

                char type = attributes[ conclusions[ tempInt2 ].attrIndex ].type;

                if ( !formula )
                {
                    if ( type == 'S' )
                        valueText = conclusions[ tempInt2 ].key;
                    else if ( type == 'B' )
                        valueText = conclusions[ tempInt2 ].truthValue ? "True" : "False";
                    else if ( type == 'N' )
                        valueText = Double.toString( conclusions[ tempInt2 ].numberValue );
                }

                tempBuffer.append( attributes[ conclusions[ tempInt2 ].attrIndex ].name + "=" + valueText +
                    "(" + type + ") " + " (" + conclusions[ tempInt2 ].factor + "%) " );

                if ( tempInt2 < rules[ tempInt ].firstConclusion + rules[ tempInt ].conclusionCount - 1 )
                    tempBuffer.append( "and\n" );
                else
                    tempBuffer.append( "\n" );
            }

            tempBuffer.append( "\n" );
        }

        tempBuffer.append( "GOAL STACK:\n" );

        for ( int tempInt = 0; tempInt <= goalTop; tempInt++ )
            tempBuffer.append( "Goal " + ( tempInt + 1 ) + ": " + attributes[ goalStack[ tempInt ].attr ].name + "\n" );

        tempBuffer.append( "*** DUMP OF CURRENT KNOWLEDGE BASE STATUS ***\n\n" );
        debugArea.append( tempBuffer.toString());
    }

    /**
     * Writes two sorted lists to debugArea. The first covers attributes read before any MAXVALS
     * copies: how each is determined, by prompt number or concluding rules, and which rules use
     * it, with "? " before a used attribute that nothing determines. The second lists every string
     * value in premises, conclusions and choice prompts with its length and source, sorted so
     * near-duplicates sit side by side.
     */
    public final void showAnalysis()
    {
        StringBuffer tempBuffer = new StringBuffer( 200 );
        StringBuffer tempBuffer2 = new StringBuffer( 5000 );
        String[] sorted = new String[ 9000 ];
        int usageCount = 0;
        tempBuffer2.append( "\n*** KNOWLEDGE BASE ANALYSIS ***\n" );
        tempBuffer2.append(
            "ATTRIBUTE USAGE - ? attribute is used in rule(s) but never determined:\n" );

        for ( int tempInt = 0; tempInt < baseAttrCount; tempInt++ )
        {
            boolean found = false;
            int used;

            // Rule and prompt numbers are shown 1-based.
            if ((( used = attributes[ tempInt ].conclusionLinks ) != -1 ) ||
                    ( attributes[ tempInt ].promptIndex > -1 ))
            {
                found = true;
                tempBuffer.append( "[" + attributes[ tempInt ].name + "] " +
                    "Determined by" + " " );

                if ( attributes[ tempInt ].promptIndex > -1 )
                    tempBuffer.append( "prompt " + ( attributes[ tempInt ].promptIndex + 1 ));

                if ( used != -1 )
                {
                    if ( attributes[ tempInt ].promptIndex > -1 )
                        tempBuffer.append( " + " );

                    tempBuffer.append( "rule(s) " );
                }

                while ( used != -1 )
                {
                    tempBuffer.append( ruleLinks[ used ].rule + 1 );

                    if (( used = ruleLinks[ used ].next ) != -1 )
                        tempBuffer.append( "," );
                }

                sorted[ usageCount++ ] = tempBuffer.toString();
                tempBuffer.setLength( 0 );
            }

            if (( used = attributes[ tempInt ].premiseLinks ) != -1 )
            {
                if ( found == false )
                    tempBuffer.append( "? " );

                tempBuffer.append( "[" + attributes[ tempInt ].name + "] " +
                    "Used by rule(s)" + " " );

                while ( used != -1 )
                {
                    tempBuffer.append( ruleLinks[ used ].rule + 1 );

                    if (( used = ruleLinks[ used ].next ) != -1 )
                        tempBuffer.append( "," );
                }

                sorted[ usageCount++ ] = tempBuffer.toString();
                tempBuffer.setLength( 0 );
            }
        }

        sortStrings( sorted, usageCount );

        for ( int tempInt = 0; tempInt < usageCount; tempInt++ )
            tempBuffer2.append( sorted[ tempInt ] + "\n" );

        tempBuffer2.append(
            "VALUE USAGE - Look for similar strings that should be identical:\n" );
        int sortedCount = 0;

        for ( int tempInt = 0; tempInt < ruleCount; tempInt++ )
        {
            for ( int tempInt2 = rules[ tempInt ].firstPremise; tempInt2 <
                    rules[ tempInt ].firstPremise + rules[ tempInt ].premiseCount; tempInt2++ )
                if ( attributes[ premises[ tempInt2 ].attr ].type == 'S' )
                    sorted[ sortedCount++ ] = "\"" + premises[ tempInt2 ].text + "\" (" +
                        premises[ tempInt2 ].text.length() + ") " + "rule" +
                        " " + ( tempInt + 1 ) + " " + "premise" + " " + "value of" +
                        " [" + attributes[ premises[ tempInt2 ].attr ].name + "]";

            for ( int tempInt2 = rules[ tempInt ].firstConclusion; tempInt2 <
                    rules[ tempInt ].firstConclusion + rules[ tempInt ].conclusionCount;
                    tempInt2++ )
                if ( attributes[ conclusions[ tempInt2 ].attrIndex ].type == 'S' )
                    sorted[ sortedCount++ ] = "\"" + conclusions[ tempInt2 ].key +
                        "\" (" + conclusions[ tempInt2 ].key.length() + ") " + "rule" +
                        " " + ( tempInt + 1 ) + " " + "consequent" + " " +
                        "value of" + " [" + attributes[
                        conclusions[ tempInt2 ].attrIndex ].name + "]";
        }

        for ( int tempInt = 0; tempInt < baseAttrCount; tempInt++ )
        {
            int promptIndex;

            // Only MULTCHOICE, ALLCHOICE and CHOICE prompts contribute their choices, from start +
            // 1 up to start + end - 1.
            if (( promptIndex = attributes[ tempInt ].promptIndex ) > -1 &&
                    "MAC".indexOf( prompts[ promptIndex ].symbol ) > -1 )
                for ( int tempInt2 = prompts[ promptIndex ].start + 1; tempInt2
                        < prompts[ promptIndex ].start + prompts[ promptIndex ].
                        end; tempInt2++ )
                    sorted[ sortedCount++ ] = "\"" + values[ tempInt2 ] +
                        "\" (" + values[ tempInt2 ].length() + ") " + "prompt" +
                        " " + ( promptIndex + 1 ) + " " + "value of" + " [" +
                        attributes[ tempInt ].name + "]";
        }

        sortStrings( sorted, sortedCount );

        for ( int tempInt = 0; tempInt < sortedCount; tempInt++ )
            tempBuffer2.append( sorted[ tempInt ] + "\n" );

        tempBuffer2.append( "*** KNOWLEDGE BASE ANALYSIS ***\n\n" );
        debugArea.append( tempBuffer2.toString());
    }

    /**
     * Reads the knowledge base line by line and fills the tables; the first token of a line
     * selects the statement. Returns 0 or an error code: 800 when the file cannot be opened or
     * read or is empty, 220 when no GOAL was given, otherwise the parser's code for a bad line,
     * with currentLine, lineNumber and columnIndex left at the failure for the report.
     */
    private int loadKnowledgeBase()
    {
        int k;
        int returnCode = 0;
        int attrIndex;
        boolean inPrompt = false, hasBom = false;
        // Each call creates a new set of buttons with this applet as listener, so a reload through
        // restartE2g replaces the buttons the screens use.
        explainButton = new JButton( explainLabel );
        explainButton.addActionListener( this );
        buttonPanel.add( explainButton );
        submitButton = new JButton( submitLabel );
        submitButton.addActionListener( this );
        buttonPanel.add( submitButton );
        whyAskButton = new JButton( whyAskLabel );
        whyAskButton.addActionListener( this );
        buttonPanel.add( whyAskButton );
        goBackButton = new JButton( goBackLabel );
        goBackButton.addActionListener( this );
        buttonPanel.add( goBackButton );
        // reviewGoalButton carries the Go Back label but acts on the Go Back screen, reloading
        // from the chosen prompt.
        reviewGoalButton = new JButton( goBackLabel );
        reviewGoalButton.addActionListener( this );
        buttonPanel.add( reviewGoalButton );
        restartButton = new JButton( restartLabel );
        restartButton.addActionListener( this );
        buttonPanel.add( restartButton );
        returnButton  = new JButton( returnLabel );
        returnButton.addActionListener( this );
        buttonPanel.add( returnButton );
        // finishButton shows the Return label; it stands in for Return once the goal stack is
        // empty.
        finishButton  = new JButton( returnLabel );
        finishButton.addActionListener( this );
        buttonPanel.add( finishButton );
        // "?" button shows the INFOLINK page for the prompted attribute
        infoButton = new JButton( " ? " );
        infoButton.addActionListener( this );
        buttonPanel.add( infoButton );
        subtitleLabel.setText( null );
        BufferedReader br;

        try
        {
            String kbUrl = knowledgeBaseUrl;
            // The URL is resolved against the page's document base, so a relative name works.
            URL knowledgeBase = new URL( getDocumentBase(), kbUrl );

            // Get encoding from Unicode "byte order mark":
            if ( kbEncoding.length() == 0 )
            {
                // The first two bytes are read from a separate stream, which is closed before the
                // real reader opens.
                InputStream input = knowledgeBase.openStream();
                byte[] b = new byte[ 2 ];
                b[ 1 ] = 0;
                b[ 0 ] = 0;

                try
                {
                    input.read( b, 0, 2 );
                }
                finally
                {
                    input.close();
                }

                // The two bytes are compared with the UTF-8 and the two UTF-16 byte-order marks;
                // anything else is read as US-ASCII.
                if (( b[ 0 ] == -17 ) && ( b[ 1 ] == -69 ))
                {
                    kbEncoding = "UTF-8";
                    hasBom = true;
                }
                else if (( b[ 0 ] == -1 ) && ( b[ 1 ] == -2 ))
                {
                    kbEncoding = "UTF-16";
                    hasBom     = true;
                }
                else if (( b[ 0 ] == -2 ) && ( b[ 1 ] == -1 ))
                {
                    kbEncoding = "UTF-16";
                    hasBom     = true;
                }
                else
                    kbEncoding = "US-ASCII";
            }

            // Reopened from the start. The UTF-16 decoder consumes its mark; a UTF-8 mark is read
            // as a character and removed from the first line below.
            br =
                new BufferedReader( new InputStreamReader(
                    knowledgeBase.openStream(), kbEncoding ));
            // Counters restart for this load; goalCount is refilled by GOAL lines.
            charsRead = 0;
            lineNumber = 0;
            goalCount = 0;
            getAppletContext().showStatus( kbLabel + kbUrl );
        }
        catch ( Exception e )
        {
            // Any failure opening the URL or the reader gives 800.
            return 800;
        }

        try
        {
            while ( true )
            {
                // ---
                // Read next line of text
                // ---
                currentLine = readLine( br );

                if ( lineNumber == 1 && hasBom && kbEncoding.equals( "UTF-8" ))
                    currentLine = currentLine.substring( 1 ); // Remove BOM

                if ( currentLine == null )
                    break;

                // ---
                // Get first token on line
                // ---
                String firstToken;

                // A line with no token gives 750.
                if (( firstToken = nextToken( currentLine )) == null )
                    return 750;

                // An unquoted first token ends the lines that belong to a PROMPT.
                if ( quotedToken == false )
                    inPrompt = false;

                if ( inPrompt )
                {
                    // Quoted lines after PROMPT are its text and values
                    if ( valueCount >= 2000 )
                        return 300;

                    if ( quotedToken == false )
                        return 400;

                    // The first quoted line after PROMPT is its text; each line raises end, so a
                    // text and two choices give end 3.
                    if ( prompts[ promptCount - 1 ].start < 0 )
                        prompts[ promptCount - 1 ].start = valueCount;

                    prompts[ promptCount - 1 ].end++;
                    values[ valueCount++ ] = firstToken;
                }
                // ---
                // REM
                // ---
                else if ( firstToken.equalsIgnoreCase( "REM" ))
                    ; // Ignore REM statements
                // ---
                // RULE
                // ---
                else if ( firstToken.equalsIgnoreCase( "RULE" ))
                {
                    // The token after RULE is an optional label; without one the label is "rule "
                    // and the zero-based count, so the third rule becomes "rule 2".
                    String ruleToken = nextToken( currentLine );

                    if ( ruleCount >= 600 )
                        return 250;

                    rules[ ruleCount ] = new LabelBox( this );

                    if ( ruleToken != null )
                        rules[ ruleCount ].label = ruleToken;
                    else
                        rules[ ruleCount ].label = "rule " + Integer.toString( ruleCount );

                    rules[ ruleCount ].premiseCount = 0;
                    rules[ ruleCount ].conclusionCount = 0;
                    // Logic stays 'U' for a one-premise rule.
                    rules[ ruleCount ].logic = 'U';
                    ruleCount++;

                    // -----
                    // If
                    // -----
                    if (( currentLine = readLine( br )) == null )
                        return 410;

                    // The next non-blank line must start with IF, or the load ends with 420.
                    if (( firstToken = nextToken( currentLine )) == null ||
                            !firstToken.equalsIgnoreCase( "IF" ))
                        return 420;

                    if (( k = parsePremise( currentLine )) > 100 )
                        return k;

                    // The first premise's index; premiseCount counts the premises.
                    rules[ ruleCount - 1 ].firstPremise = premiseCount - 1;

                    // And/Or
                    if (( firstToken = nextToken( currentLine )) != null )
                    {
                        // A trailing AND or OR announces another premise on the next line, as in
                        // IF [a] = "x" AND followed by [b] > 3; the first connective sets the
                        // rule's logic and each later one must match it, or 630.
                        if ( firstToken.equalsIgnoreCase( "AND" ) ||
                                firstToken.equalsIgnoreCase( "OR" ))
                        {
                            rules[ ruleCount - 1 ].logic =
                                Character.toUpperCase( firstToken.charAt( 0 ));

                            do
                            {
                                if (( currentLine = readLine( br )) == null )
                                    return 410;

                                if (( k = parsePremise( currentLine )) > 100 )
                                    return k;

                                // A premise line without a trailing connective ends the premises.
                                if (( firstToken = nextToken( currentLine )) == null )
                                    break;

                                if (( firstToken.equalsIgnoreCase( "AND" ) == false ) &&
                                        ( firstToken.equalsIgnoreCase( "OR" ) == false ))
                                    return 470;

                                // AND and OR can't be mixed in one rule
                                if ( Character.toUpperCase( firstToken.charAt( 0 )) != rules[ ruleCount - 1 ].logic )
                                    return 630;
                            }
                            while ( true );
                        }
                        else
                            return 470;
                    }

                    // -----
                    // Then
                    // -----
                    if (( currentLine = readLine( br )) == null )
                        return 410;

                    // The next non-blank line must start with THEN, or 450.
                    if (( firstToken = nextToken( currentLine )) == null ||
                            !firstToken.equalsIgnoreCase( "THEN" ))
                        return 450;

                    // inverse true counts the conclusion into the rule and links the rule to its
                    // attribute.
                    if (( returnCode = parseConclusion( currentLine, true )) > 100 )
                        return returnCode;

                    // The first conclusion's index; conclusionCount counts them.
                    rules[ ruleCount - 1 ].firstConclusion = conclusionCount - 1;

                    // CF
                    if (( firstToken = nextToken( currentLine )) != null && firstToken.equals( "@" ))
                    {
                        // "@ 90" after a conclusion sets that conclusion's factor; beyond 100
                        // either way gives 615 and a non-number 610.
                        String cfToken = nextToken( currentLine );

                        if ( cfToken == null )
                            return 410;

                        try
                        {
                            float cf = Float.valueOf( cfToken.trim());

                            if ( Math.abs( cf ) > 100 )
                                return 615;

                            conclusions[ conclusionCount - 1 ].factor = cf;
                        }
                        catch ( NumberFormatException numberFormatException )
                        {
                            return 610;
                        }

                        firstToken = nextToken( currentLine );
                    }

                    // A trailing AND means another conclusion on the next line, each with its own
                    // optional @ factor.
                    if ( firstToken != null )
                    {
                        if ( !firstToken.equalsIgnoreCase( "AND" ))
                            return 490;

                        do
                        {
                            if (( currentLine = readLine( br )) == null )
                                return 410;

                            if (( returnCode = parseConclusion( currentLine, true )) > 100 )
                                return returnCode;

                            if (( firstToken = nextToken( currentLine )) == null )
                                break;

                            // CF
                            if ( firstToken.equals( "@" ))
                            {
                                String cfToken = nextToken( currentLine );

                                if ( cfToken == null )
                                    return 410;

                                try
                                {
                                    float cf = Float.valueOf( cfToken.trim());

                                    if ( Math.abs( cf ) > 100 )
                                        return 615;

                                    conclusions[ conclusionCount - 1 ].factor = cf;
                                }
                                catch ( NumberFormatException numberFormatException )
                                {
                                    return 610;
                                }

                                firstToken = nextToken( currentLine );
                            }

                            if ( firstToken == null )
                                break;

                            if ( firstToken.equalsIgnoreCase( "AND" ) == false )
                                return 490;
                        }
                        while ( true );
                    }
                }
                // ---
                // PROMPT nameOfAttribute YESNO|MULTCHOICE|FORCEDCHOICE|ALLCHOICE|CHOICE|NUMERIC|TEXT [CF|ELIM]
                // ---
                else if ( firstToken.equalsIgnoreCase( "PROMPT" ))
                {
                    String attrToken = nextToken( currentLine );

                    if ( attrToken == null )
                        return 430;

                    // The attribute must already have been named, for instance in a rule; an
                    // unknown name gives 540.
                    if (( attrIndex = findOrAddAttr( attrToken, false )) < 0 )
                        return -attrIndex;

                    if ( promptCount >= 600 )
                        return 290;

                    // promptIndex ties the attribute to this prompt; a second PROMPT for it
                    // replaces the link.
                    attributes[ attrIndex ].promptIndex = promptCount;
                    String modeToken = nextToken( currentLine );

                    if ( modeToken == null )
                        return 520;

                    prompts[ promptCount ] = new ParseState( this );

                    if (( modeToken.equalsIgnoreCase( "YESNO" ) == false ) &&
                            ( modeToken.equalsIgnoreCase( "MULTCHOICE" ) == false ) &&
                            ( modeToken.equalsIgnoreCase( "FORCEDCHOICE" ) == false ) &&
                            ( modeToken.equalsIgnoreCase( "ALLCHOICE" ) == false ) &&
                            ( modeToken.equalsIgnoreCase( "CHOICE" ) == false ) &&
                            ( modeToken.equalsIgnoreCase( "NUMERIC" ) == false ) &&
                            ( modeToken.equalsIgnoreCase( "TEXT" ) == false ))
                        return 700;

                    // The mode's first letter is kept: Y, M, F, A, C, N or T.
                    prompts[ promptCount ].symbol =
                        Character.toUpperCase( modeToken.charAt( 0 ));
                    prompts[ promptCount ].elimAttr = -1;

                    // The prompt mode sets the attribute's type
                    if ( prompts[ promptCount ].symbol == 'N' )
                        attributes[ attrIndex ].type = 'N';
                    else if ( prompts[ promptCount ].symbol == 'Y' )
                        attributes[ attrIndex ].type = 'B';
                    else
                        attributes[ attrIndex ].type = 'S';

                    // start stays -1 until the first quoted line arrives.
                    prompts[ promptCount ].start = -1;
                    prompts[ promptCount ].end = 0;
                    prompts[ promptCount ].elimAttr = -1;

                    // CF or ELIM option
                    if (( firstToken = nextToken( currentLine )) == null )
                        prompts[ promptCount ].askConfidence = false;
                    else if ( firstToken.equalsIgnoreCase( "CF" ))
                        prompts[ promptCount ].askConfidence = true;
                    else if ( firstToken.equalsIgnoreCase( "ELIM" ))
                    {
                        // After ELIM comes the attribute whose determined values are removed from
                        // the choices, then optionally CF; a missing name gives 430.
                        if (( firstToken = nextToken( currentLine )) == null )
                            return 430;

                        int unwantedIndex;

                        if (( unwantedIndex = findOrAddAttr( firstToken, false )) < 0 )
                            return -unwantedIndex;

                        prompts[ promptCount ].elimAttr = unwantedIndex;

                        if (( firstToken = nextToken( currentLine )) == null )
                            prompts[ promptCount ].askConfidence = false;
                        else if ( firstToken.equalsIgnoreCase( "CF" ))
                            prompts[ promptCount ].askConfidence = true;
                        else
                            return 500;
                    }
                    else
                        return 500;

                    promptCount++;
                    // The quoted lines that follow are the prompt's text and choices.
                    inPrompt = true;
                }
                // ---
                // MAXVALS
                // ---
                else if ( firstToken.equalsIgnoreCase( "MAXVALS" ))
                {
                    // The attribute count at the first MAXVALS marks where the copies begin.
                    if ( baseAttrCount < 0 )
                        baseAttrCount = attrCount; // Attributes defined before copies are made

                    String attrToken;

                    if (( attrToken = nextToken( currentLine )) == null )
                        return 430;

                    if (( attrIndex = findOrAddAttr( attrToken, false )) < 0 )
                        return -attrIndex;

                    String countToken = nextToken( currentLine );

                    // The '=' between name and count is optional.
                    if ( "=".equals( countToken ))
                        countToken = nextToken( currentLine );

                    if ( countToken == null )
                        return 510;

                    try
                    {
                        k = Integer.parseInt( countToken );
                    }
                    catch ( Exception e )
                    {
                        return 610;
                    }

                    // The count must be 1 to 40. A count of 3 adds two slots, chained to the
                    // original through nextSlot.
                    if (( k <= 0 ) || ( k > 40 ))
                        return 620;

                    // Chain extra attribute slots for the additional values
                    attributes[ attrIndex ].maxValues = k;
                    int tempInt4 = attrIndex;

                    // Each copy shares the name, type, count, default and prompt, and gets its own
                    // copies of the premise and conclusion link lists present now. Rules read
                    // after this line link only the first slot, since findOrAddAttr returns it.
                    for ( int tempInt2 = 0; tempInt2 < k - 1; tempInt2++ )
                    {
                        if ( attrCount >= 600 )
                            return 230;

                        attributes[ tempInt4 ].nextSlot = attrCount;
                        attributes[ attrCount ] = new RenderOptions( this );
                        attributes[ attrCount ].name = attributes[ attrIndex ].name;
                        attributes[ attrCount ].type = attributes[ attrIndex ].type;
                        attributes[ attrCount ].nextSlot = -1;
                        attributes[ attrCount ].maxValues = attributes[ attrIndex ].maxValues;
                        attributes[ attrCount ].defaultIndex = attributes[ attrIndex ].defaultIndex;
                        attributes[ attrCount ].promptIndex = attributes[ attrIndex ].promptIndex;
                        int tempInt3;

                        if (( tempInt3 = attributes[ attrIndex ].premiseLinks ) == -1 )
                            attributes[ attrCount ].premiseLinks = -1;
                        else
                            attributes[ attrCount ].premiseLinks = linkCount;

                        // Copies the list onto consecutive new nodes, each next pointing at the
                        // following index and the last at -1.
                        while ( tempInt3 != -1 )
                        {
                            if ( linkCount >= 4000 )
                                return 280;

                            ruleLinks[ linkCount ] = new Viewport( this );
                            ruleLinks[ linkCount ].rule = ruleLinks[ tempInt3 ].rule;
                            ruleLinks[ linkCount ].scale = 0;

                            if (( tempInt3 = ruleLinks[ tempInt3 ].next ) != -1 )
                                ruleLinks[ linkCount ].next = ++linkCount;
                            else
                                ruleLinks[ linkCount++ ].next = -1;
                        }

                        if (( tempInt3 = attributes[ attrIndex ].conclusionLinks ) == -1 )
                            attributes[ attrCount ].conclusionLinks = -1;
                        else
                            attributes[ attrCount ].conclusionLinks = linkCount;

                        while ( tempInt3 != -1 )
                        {
                            if ( linkCount >= 4000 )
                                return 280;

                            ruleLinks[ linkCount ] = new Viewport( this );
                            ruleLinks[ linkCount ].rule = ruleLinks[ tempInt3 ].rule;
                            ruleLinks[ linkCount ].scale = 0;

                            if (( tempInt3 = ruleLinks[ tempInt3 ].next ) != -1 )
                                ruleLinks[ linkCount ].next = ++linkCount;
                            else
                                ruleLinks[ linkCount++ ].next = -1;
                        }

                        // The next copy is chained after this one.
                        tempInt4 = attrCount;
                        attrCount++;
                    }
                }
                // ---
                // GOAL
                // ---
                else if ( firstToken.equalsIgnoreCase( "GOAL" ))
                {
                    // GOAL attributes must exist already; up to 20 are kept.
                    String goalToken = nextToken( currentLine );

                    if ( goalToken == null )
                        return 430;

                    int goalIndex;

                    if (( goalIndex = findOrAddAttr( goalToken, false )) < 0 )
                        return -goalIndex;

                    if ( goalCount >= 20 )
                        return 210;

                    goalIndices[ goalCount++ ] = goalIndex;
                }
                // ---
                // DEFAULT
                // ---
                else if ( firstToken.equalsIgnoreCase( "DEFAULT" ))
                {
                    // Saved so the attribute name can be read again after parseConclusion has
                    // consumed the line.
                    int originalColumnIndex = columnIndex;

                    // inverse false keeps the default out of any rule's count and link lists.
                    if (( returnCode = parseConclusion( currentLine, false )) > 100 )
                        return returnCode;

                    // CF
                    if (( firstToken = nextToken( currentLine )) != null && firstToken.equals( "@" ))
                    {
                        // "@ cf" sets the default's factor, which becomes the confidence when the
                        // default is applied.
                        String cfToken = nextToken( currentLine );

                        if ( cfToken == null )
                            return 410;

                        try
                        {
                            float cf = Float.valueOf( cfToken.trim());
                            conclusions[ conclusionCount - 1 ].factor = cf;
                        }
                        catch ( NumberFormatException numberFormatException )
                        {
                            return 610;
                        }
                    }

                    // Read the attribute name again
                    columnIndex = originalColumnIndex;
                    String attrToken;

                    if (( attrToken = nextToken( currentLine )) == null )
                        return 430;

                    if (( attrIndex = findOrAddAttr( attrToken, false )) < 0 )
                        return -attrIndex;

                    // defaultIndex points at the conclusion that holds the default value.
                    attributes[ attrIndex ].defaultIndex = conclusionCount - 1;
                }
                // ---
                // PARAM
                // ---
                else if ( firstToken.equalsIgnoreCase( "PARAM" ))
                {
                    // Form: PARAM "NAME" = "VALUE". The middle token is read and skipped, both
                    // name and value must be quoted, and an unknown name gives 405.
                    String paramName;

                    if (( paramName = nextToken( currentLine )) == null )
                        return 405;

                    if ( quotedToken == false )
                        return 400;

                    if ( nextToken( currentLine ) == null )
                        return 410;

                    String paramValue;

                    if (( paramValue = nextToken( currentLine )) == null )
                        return 410;

                    if ( quotedToken == false )
                        return 400;

                    if ( paramName.equalsIgnoreCase( "DEBUG" ))
                    {
                        if ( paramValue.equalsIgnoreCase( "TRUE" ))
                        {
                            debugEnabled = true;

                            // Turning DEBUG on from the file opens the developer window if it is
                            // not open yet.
                            if ( debugFrame == null )
                                debugFrame = new DebugWindow( this,
                                        "KNOWLEDGE BASE DEVELOPER'S OUTPUT" );
                        }
                        else
                            debugEnabled = false;
                    }
                    else if ( paramName.equalsIgnoreCase( "APPTITLE" ))
                        appTitle = paramValue;
                    else if ( paramName.equalsIgnoreCase( "DISCLAIMER" ))
                        disclaimer = paramValue;
                    else if ( paramName.equalsIgnoreCase( "BGCOLOR" ))
                        bgColor = parseHexColor( paramValue, Color.white );
                    else if ( paramName.equalsIgnoreCase( "TITLECOLOR" ))
                        titleColor = parseHexColor( paramValue, Color.black );
                    else if ( paramName.equalsIgnoreCase( "PROMPTCOLOR" ))
                        promptColor = parseHexColor( paramValue, Color.black );
                    else if ( paramName.equalsIgnoreCase( "PROMPTSIZE" ))
                    {
                        // Same handling as the PROMPTSIZE applet parameter.
                        if ( !paramValue.equalsIgnoreCase( "0" ))
                            try
                            {
                                promptFontSize = Integer.valueOf( paramValue );
                            }
                            catch ( NumberFormatException numberFormatException )
                            {
                                promptFontSize = 11;
                            }
                    }
                    else
                        return 405;
                }
                // ---
                // NOSHOW
                // ---
                else if ( firstToken.equalsIgnoreCase( "NOSHOW" ))
                {
                    String noShowToken;

                    // Bare NOSHOW hides the undetermined goal lines. NOSHOW with a name marks that
                    // attribute's first slot hidden, keeping it out of the results and out of the
                    // all-goals explanation.
                    if (( noShowToken = nextToken( currentLine )) == null )
                        hideUndetermined = true; // Hide all
                    else
                    {
                        int noShowIndex;

                        if (( noShowIndex = findOrAddAttr( noShowToken, false )) < 0 )
                            return -noShowIndex;

                        attributes[ noShowIndex ].hidden = true;
                    }
                }
                // ---
                // HYPERLINK/JSHYPERLINK
                // ---
                else if ( firstToken.equalsIgnoreCase( "HYPERLINK" ) || firstToken.equalsIgnoreCase( "JSHYPERLINK" ))
                {
                    // Form: HYPERLINK "attr" = "value" "target". The value, matched without case,
                    // turns that result into a link. JSHYPERLINK targets get a leading '@', which
                    // stays in the href that showResults writes.
                    if ( infoLinkCount >= 100 )
                        return 310;

                    String linkPrefix = firstToken,
                        linkToken;

                    if (( linkToken = nextToken( currentLine )) == null )
                        return 430;

                    if ( quotedToken == false )
                        return 400;

                    if (( k = findOrAddAttr( linkToken, false )) < 0 )
                        return -k;

                    infoLinks[ infoLinkCount ][ 0 ] = linkToken;

                    if (( linkToken = nextToken( currentLine )) == null )
                        return 480;
                    else if ( linkToken.equals( "=" ) == false )
                        return 480;
                    else if (( linkToken = nextToken( currentLine )) == null )
                        return 440;
                    else if ( quotedToken )
                    {
                        infoLinks[ infoLinkCount ][ 1 ] = linkToken;

                        if (( linkToken = nextToken( currentLine )) == null )
                            return 440;
                        else if ( quotedToken )
                        {
                            if ( linkPrefix.equalsIgnoreCase( "JSHYPERLINK" ))
                                linkToken = "@" + linkToken;

                            infoLinks[ infoLinkCount ][ 2 ] = linkToken;
                            infoLinkCount++;
                        }
                        else
                            return 400;
                    }
                    else
                        return 400;
                }
                // ---
                // INFOLINK
                // ---
                else if ( firstToken.equalsIgnoreCase( "INFOLINK" ))
                {
                    // Form: INFOLINK "attr" "target"; the empty value column marks it as the
                    // prompt's info page.
                    if ( infoLinkCount >= 100 )
                        return 310;

                    String linkToken;

                    if (( linkToken = nextToken( currentLine )) == null )
                        return 430;

                    if ( quotedToken == false )
                        return 400;

                    if (( k = findOrAddAttr( linkToken, false )) < 0 )
                        return -k;

                    infoLinks[ infoLinkCount ][ 0 ] = linkToken;
                    infoLinks[ infoLinkCount ][ 1 ] = "";

                    if (( linkToken = nextToken( currentLine )) == null )
                        return 440;
                    else if ( quotedToken )
                    {
                        infoLinks[ infoLinkCount ][ 2 ] = linkToken;
                        infoLinkCount++;
                    }
                    else
                        return 400;
                }
                // ---
                // FORMAT
                // ---
                else if ( firstToken.equalsIgnoreCase( "FORMAT" ))
                {
                    // Form: FORMAT "attr" = "pattern", a String.format pattern applied to the
                    // attribute's numbers, so "%.2f" shows 3.14159 as 3.14. It reports a full
                    // table with 230, like attributes.
                    if ( formatCount >= 600 )
                        return 230;

                    String formatToken;

                    if (( formatToken = nextToken( currentLine )) == null )
                        return 430;

                    if ( quotedToken == false )
                        return 400;

                    if (( k = findOrAddAttr( formatToken, false )) < 0 )
                        return -k;

                    formats[ formatCount ][ 0 ] = formatToken;

                    if (( formatToken = nextToken( currentLine )) == null )
                        return 480;
                    else if ( formatToken.equals( "=" ) == false )
                        return 480;
                    else if (( formatToken = nextToken( currentLine )) == null )
                        return 440;
                    else if ( quotedToken )
                    {
                        formats[ formatCount ][ 1 ] = formatToken;
                        formatCount++;
                    }
                    else
                        return 400;
                }
                // ---
                // MINCF
                // ---
                else if ( firstToken.equalsIgnoreCase( "MINCF" ))
                {
                    // The last MINCF line read sets the threshold.
                    String cfToken;

                    if (( cfToken = nextToken( currentLine )) == null )
                        return 410;

                    try
                    {
                        minConfidence = Float.valueOf( cfToken.trim());
                    }
                    catch ( NumberFormatException numberFormatException )
                    {
                        return 610;
                    }
                }
                // ---
                // TRANSLATE - replace a label text
                // ---
                else if ( firstToken.equalsIgnoreCase( "TRANSLATE" ))
                {
                    // Form: TRANSLATE NAME = "text". Button captions change at once; other words
                    // take effect on screens built later. Some names are accepted and ignored, and
                    // an unknown one is traced as 530 without ending the load.
                    String variableName;

                    if (( variableName = nextToken( currentLine )) == null )
                        return 410;

                    String keyToken;

                    if (( keyToken = nextToken( currentLine )) == null )
                        return 480;
                    else if ( keyToken.equals( "=" ) == false )
                        return 480;

                    if (( keyToken = nextToken( currentLine )) == null )
                        return 440;
                    else if ( quotedToken == false )
                        return 400;

                    e2gRuleEngine master = this;

                    if ( variableName.equalsIgnoreCase( "B_SUBMIT" ))
                    {
                        master.submitLabel = keyToken;
                        master.submitButton.setText( keyToken );
                    }
                    else if ( variableName.equalsIgnoreCase( "B_EXPLAIN" ))
                    {
                        master.explainLabel = keyToken;
                        master.explainButton.setText( keyToken );
                    }
                    else if ( variableName.equalsIgnoreCase( "B_WHYASK" ))
                    {
                        master.whyAskLabel = keyToken;
                        master.whyAskButton.setText( keyToken );
                    }
                    else if ( variableName.equalsIgnoreCase( "B_GOBACK" ))
                    {
                        master.goBackLabel = keyToken;
                        master.goBackButton.setText( keyToken );
                        master.reviewGoalButton.setText( keyToken );
                    }
                    else if ( variableName.equalsIgnoreCase( "B_RESTART" ))
                    {
                        master.restartLabel = keyToken;
                        master.restartButton.setText( keyToken );
                    }
                    else if ( variableName.equalsIgnoreCase( "B_RETURN" ))
                    {
                        master.returnLabel = keyToken;
                        master.returnButton.setText( keyToken );
                        master.finishButton.setText( keyToken );
                    }
                    else if ( variableName.equalsIgnoreCase( "B_DISCLAIMER" ))
                        master.disclaimerTitle = keyToken;
                    else if ( variableName.equalsIgnoreCase( "B_EXIT" ))
                        master.exitLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "B_CANCEL" ))
                    {
                        ;
                    }
                    else if ( variableName.equalsIgnoreCase( "B_ACCEPT" ))
                        master.acceptLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "B_EXITCONFIRM" ))
                    {
                        ;
                    }
                    else if ( variableName.equalsIgnoreCase( "TR_KB" ))
                        master.kbLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_NORESP" ))
                        master.noResponseLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_LOWCONF" ))
                        master.lowConfidenceLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_HICONF" ))
                        master.highConfidenceLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_YES" ))
                        master.yesLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_NO" ))
                        master.noLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_FALSE" ))
                        master.falseLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_RESULTS" ))
                        master.resultsHeading = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_MINCF" ))
                        master.minConfidenceLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_NOTDETERMINED" ))
                        master.notDeterminedText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_ISRESULT" ))
                        master.isResultText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_WITH" ))
                        master.withText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_CONF" ))
                        master.confidenceSuffix = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_ALLGOALS" ))
                        master.allConclusionsLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_VALUE" ))
                        master.valueLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_OF" ))
                        master.ofText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_THISRULE" ))
                        master.ruleFiredText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_RULEASGN" ))
                        master.assignedValueText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_TOFIND" ))
                        master.toFindText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_AVALUE" ))
                        master.valueForText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_ISNEEDED" ))
                        master.neededText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_RULE" ))
                        master.ruleHeading = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_IF" ))
                        master.ifText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_THEN" ))
                        master.thenText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_AND" ))
                        master.andText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_OR" ))
                        master.orText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_EQUAL" ))
                        master.isText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_LESSTHAN" ))
                        master.lessThanText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_LTEQUAL" ))
                        master.lessOrEqualText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_GREATER" ))
                        master.greaterThanText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_GTEQUAL" ))
                        master.greaterOrEqualText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_NOTEQUAL" ))
                        master.isNotText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_VALUEFOR" ))
                        master.valueForPrompt = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_ONE" ))
                        master.oneOfText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_NONEOF" ))
                        master.noneOfText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_FOUND" ))
                        master.determinedText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_NOTFOUND" ))
                        master.notYetDeterminedText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_WASINPUT" ))
                        master.wasInputText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_DETERMINED" ))
                        master.determinedLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_DETERMINED2" ))
                        master.determinedOneOfText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_IS" ))
                        master.isLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_FROM" ))
                        master.fromText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_DEFAULTED" ))
                        master.defaultedText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_HOWCF1" ))
                        master.multiSourceText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_HYPERLINK" ))
                        master.clickLinkHint = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_GOBACK" ))
                        master.selectPromptHint = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_ALLELIM" ))
                        master.allEliminatedText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_RESOLVED" ))
                    {
                        ;
                    }
                    else if ( variableName.equalsIgnoreCase( "TR_EXITOPTION" ))
                        ;
                    else if ( variableName.equalsIgnoreCase( "TR_PROMPTREQUEST" ))
                        master.directPromptText = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_COUNT" ))
                        master.countLabel = keyToken;
                    else if ( variableName.equalsIgnoreCase( "TR_PREVEXPLAIN" ))
                        master.previouslyExplainedText = keyToken;
                    else if ( master.traceEnabled )
                        master.debugArea.append(
                            "ERROR 530 " + variableName + "=" + keyToken + "\n" );

                    returnCode = 0;
                }
                else
                    // Unknown statement
                    return 750;
            }
        }
        catch ( Exception exception )
        {
            // Any exception while reading ends the load with 800.
            return 800;
        }
        finally
        {
            // Closes the reader at the end of the file and when a line ends the load with an
            // error.
            try
            {
                br.close();
            }
            catch ( IOException e )
            {
            }
        }

        // ---
        // End of file
        // ---
        if ( charsRead == 0 )
            returnCode = 800;
        else if ( goalCount == 0 )
            returnCode = 220;

        if ( baseAttrCount < 0 )
            // No MAXVALS copies were made
            baseAttrCount = attrCount;

        // ---
        // Font settings may have been changed by PARAM
        // ---
        UIManager.put( "Button.font", new Font( dialogFont, Font.BOLD, promptFontSize ));
        UIManager.put( "Label.font", new Font( dialogFont, Font.BOLD, promptFontSize ));
        UIManager.put( "CheckBox.font", new Font( dialogFont, Font.BOLD, promptFontSize ));
        UIManager.put( "RadioButton.font", new Font( dialogFont, Font.BOLD, promptFontSize ));
        UIManager.put( "ComboBox.font", new Font( dialogFont, Font.BOLD, promptFontSize ));
        UIManager.put( "TextField.font", new Font( monoFont, Font.PLAIN, promptFontSize ));
        UIManager.put( "TextArea.font", new Font( monoFont, Font.PLAIN, promptFontSize ));
        fontMetrics = getFontMetrics( UIManager.getFont( "Label.font" ));
        // Lay out the buttons once so their sizes are known
        getContentPane().add( buttonPanel );
        validate();
        getContentPane().remove( buttonPanel );
        return returnCode;
    }

    /**
     * Shows the explanation page for one slot chain, or for every goal when indexParam is
     * negative. Each slot at or above minConfidence is explained, except that a defaulted slot is
     * skipped once an earlier slot of the same chain was defaulted; hidden slots are skipped only
     * in the all-goals case. explainedCount restarts for each slot explained.
     */
    private void showExplanation( int indexParam )
    {
        StringBuffer rule = new StringBuffer( 1000 );

        // <0 == explain all goals
        if ( indexParam < 0 )
        {
            rule.append( minConfidenceLabel + " " + minConfidence + "%<br>" );

            // Goals are taken from the last GOAL to the first, the order goal processing starts on
            // them.
            for ( int tempInt = goalCount - 1; tempInt > -1; tempInt-- )
            {
                boolean keepGoing = false;
                int j = goalIndices[ tempInt ];

                do
                {
                    if (( attributes[ j ].confidence >= minConfidence ) &&
                            (( attributes[ j ].defaulted == false ) || ( keepGoing == false )) &&
                            attributes[ j ].hidden == false )
                    {
                        explainedCount = 0;
                        rule.append( "<br>" + attrExplanation( j ));
                    }

                    if ( attributes[ j ].defaulted )
                        keepGoing = true;
                }
                while (( j = attributes[ j ].nextSlot ) != -1 );
            }
        }
        else
        {
            boolean keepGoing = false;
            int j = indexParam;

            do
            {
                if (( attributes[ j ].confidence >= minConfidence ) && (( attributes[ j ].defaulted == false ) || ( keepGoing == false )))
                {
                    explainedCount = 0;
                    rule.append( "<br>" + attrExplanation( j ));
                }

                if ( attributes[ j ].defaulted )
                    keepGoing = true;
            }
            while (( j = attributes[ j ].nextSlot ) != -1 );
        }

        // No more goals, last explanation
        if ( goalTop < 0 )
            showPage( rule.toString(), true, false, finishButton );
        else
            showPage( rule.toString(), false, false, whyAskButton );
    }

    /**
     * Builds the HTML explanation of one slot: a heading with its value and confidence, then its
     * sources. Unless the value was defaulted, these are the prompt input when promptedConfidence
     * is above 0 and each rule that fired and assigned this value, shown with its text and with
     * the premises it used explained recursively. It ends with the default's factor, or with the
     * step-by-step combination when several sources added up.
     */
    private String attrExplanation( int attrParam )
    {
        StringBuffer rule = new StringBuffer( 500 );
        // Holds up to 100 source CFs, combined at the end.
        float cfVector[] = new float[ 100 ];
        int cfIndex     = 0;
        boolean multiSource = false;
        rule.append( "<font face=\"SansSerif\" color=\"" +
            colorToHex( promptColor ) + "\" size=3>" );
        String workThreadA;

        // Multi-valued attributes are introduced as one of several values.
        if ( attributes[ attrParam ].maxValues > 1 )
            workThreadA = determinedOneOfText;
        else
            workThreadA = determinedLabel;

        rule.append( workThreadA + " <b>" + attributes[ attrParam ].name + "</b> " + isLabel + " <b>" + attrValueString( attrParam ) + "</b> " + withText + " " + String.format( "%5.1f", attributes[ attrParam ].confidence ) + confidenceSuffix + " " + fromText + "<br></font>" );
        rule.append( "<table border=0 cellpadding=2 cellspacing=0 width=\"100%\"><tr><td width=1 bgcolor=\"" + colorToHex( titleColor ) + "\">&nbsp;</td><td width=\"100%\">" );

        if ( attributes[ attrParam ].defaulted == false )
        {
            rule.append( "<font face=\"SansSerif\" color=\"" + colorToHex( promptColor ) + "\" size=3>" );

            if ( attributes[ attrParam ].promptedConfidence > 0 )
            {
                rule.append( "<b>" + attrValueString( attrParam ) + "</b> " + wasInputText + " " + String.format( "%5.1f", attributes[ attrParam ].promptedConfidence ) + confidenceSuffix + "<br></font>" );
                cfVector[ cfIndex++ ] = attributes[ attrParam ].promptedConfidence;

                if ( attributes[ attrParam ].promptedConfidence < 100 )
                    multiSource = true;
            }

            int i = attributes[ attrParam ].conclusionLinks;

            while ( i != -1 )
            {
                // Rule node that may have set the current attr
                Viewport ruleNode = ruleLinks[ i ];

                // A non-zero scale marks a rule that fired and assigned to this slot.
                if ( ruleNode.scale != 0 )
                {
                    int j = ruleNode.rule;
                    boolean skip = true;

                    // Only explain rules that assigned the current value
                    for ( int c2 = 0; c2 < rules[ j ].conclusionCount; c2++ )
                    {
                        int c = rules[ j ].firstConclusion + c2;

                        if ( attributes[ conclusions[ c ].attrIndex ].name.equalsIgnoreCase( attributes[ attrParam ].name ))
                            switch ( attributes[ attrParam ].type )
                            {
                            case 'B':

                                if ( conclusions[ c ].truthValue == attributes[ attrParam ].truthValue )
                                    skip = false;

                                break;

                            case 'N':

                                if ( conclusions[ c ].numberValue ==
                                        attributes[ attrParam ].numberValue )
                                    skip = false;

                                // A formula conclusion is kept for a numeric slot whatever number
                                // it produced.
                                if ( conclusions[ c ].key != null && conclusions[ c ].key.indexOf( '{' ) > -1 )
                                    skip = false;

                                break;

                            case 'S':

                                if ( conclusions[ c ].key.equalsIgnoreCase(
                                        attributes[ attrParam ].textValue ))
                                    skip = false;

                                break;

                            default:
                                break;
                            }
                    }

                    if ( skip )
                    {
                        i = ruleLinks[ i ].next;
                        continue;
                    }

                    int k = ruleNode.rule;
                    rule.append( "<font face=\"SansSerif\" color=\"" + colorToHex( promptColor ) + "\" size=3>" );
                    rule.append( ruleFiredText + String.format( "%5.1f", rules[ k ].scale ) + "% " + assignedValueText + " <b>" + attrValueString( attrParam ) + "</b> " + withText + " " + String.format( "%5.1f", ruleNode.scale ) + confidenceSuffix + ":<br></font>" );
                    rule.append( "<font face=\"SansSerif\" color=\"" + colorToHex( titleColor ) + "\" size=3>" );
                    rule.append( ruleText( k ) + "</font>" );

                    for ( int r = rules[ k ].firstPremise; r < ( rules[ k ].firstPremise + rules[ k ].premiseCount ); r++ )
                    {
                        int m = premises[ r ].attr;
                        boolean nix = false;

                        // The premise loop stops at the first premise whose attribute already
                        // appeared earlier in the rule.
                        for ( int s = rules[ k ].firstPremise; s < r; s++ )
                            if ( premises[ s ].attr == m )
                            {
                                nix = true;
                                break;
                            }

                        if ( nix )
                            break;

                        // Every slot of the premise attribute that this rule tested with a
                        // recorded CF is explained, or noted as previously explained when already
                        // listed.
                        do
                        {
                            for ( int s = attributes[ m ].premiseLinks; s != -1; s =
                                            ruleLinks[ s ].next )
                                if ( ruleLinks[ s ].rule == k && ruleLinks[ s ].scale != 0 )
                                {
                                    boolean seen = false;

                                    for ( int x = 0; x < explainedCount; x++ )
                                        if ( explainedAttrs[ x ] == m )
                                        {
                                            rule.append( "<b>" + attributes[ m ].name + "</b> " + previouslyExplainedText + "<br>" );
                                            seen = true;
                                            break;
                                        }

                                    if ( !seen )
                                    {
                                        explainedAttrs[ explainedCount++ ] = m;
                                        rule.append( attrExplanation( m ));
                                    }
                                }
                        }
                        while (( m = attributes[ m ].nextSlot ) != -1 );
                    }

                    // The rule's contribution joins the sources.
                    cfVector[ cfIndex++ ] = ruleNode.scale;

                    if ( ruleNode.scale < 100 )
                        multiSource = true;
                }

                i = ruleLinks[ i ].next;
            }
        }

        if ( attributes[ attrParam ].defaulted )
        {
            rule.append( "<font face=\"SansSerif\" color=\"" + colorToHex( promptColor ) + "\" size=3>" );
            rule.append( "<b>" + attrValueString( attrParam ) + "</b> " + defaultedText + " " + String.format( "%5.1f", conclusions[ attributes[ attrParam ].defaultIndex ].factor ) + confidenceSuffix + "<br></font>" );
        }
        else if (( cfIndex > 1 ) && multiSource )
        {
            // Shown when there were two or more sources and at least one was below 100; sources
            // are sorted ascending and folded pairwise.
            rule.append( "<font face=\"SansSerif\" color=\"" + colorToHex( promptColor ) + "\" size=3>" );
            rule.append( multiSourceText + " <b>" + attributes[ attrParam ].name + "</b> " + isLabel + " <b>" + attrValueString( attrParam ) + "</b>: " );

            // Selection sort, ascending
            for ( int s = 0; s < cfIndex; s++ )
            {
                int smallest = s;

                for ( int x = s + 1; x < cfIndex; x++ )
                    if ( cfVector[ x ] < cfVector[ smallest ] )
                        smallest = x;

                float entry = cfVector[ s ];
                cfVector[ s ] = cfVector[ smallest ];
                cfVector[ smallest ] = entry;
            }

            // Sources 60 and 50 sort to 50, 60 and give 50 + 60 * (100 - 50) / 100 = 80, the same
            // result assignValue's combination gives.
            float aggregatePercent = cfVector[ 0 ];

            for ( int s = 1; s < cfIndex; s++ )
            {
                char nextChar = ( s > 1 ) ? ';' : ' ';
                // v1 + v2 * (100 - v1) / 100
                float combined = aggregatePercent + cfVector[ s ] *
                        ( 100 - aggregatePercent ) / 100;

                // Held at -100, as in assignValue.
                if ( combined < -100 )
                    combined = -100;

                rule.append( nextChar + " " + aggregatePercent + "% + " + cfVector[ s ] + "% x (100% - " + aggregatePercent + "%) = " + combined + "%" );
                aggregatePercent = combined;
            }

            rule.append( "<br></font>" );
        }

        rule.append( "</font></td></tr></table>" );
        return rule.toString();
    }

    /**
     * Text of a slot's value: "true" or "false" for booleans; for numbers the first FORMAT pattern
     * naming the attribute, or the plain form such as 12.0; the text for strings; and "" for an
     * untyped slot.
     */
    private String attrValueString( int indexParam )
    {
        StringBuffer tempBuffer = new StringBuffer( 200 );

        switch ( attributes[ indexParam ].type )
        {
        case 'B':
            return tempBuffer.append( attributes[ indexParam ].truthValue ).toString();

        case 'N':

            for ( int c = 0; c < formatCount; c++ )
                if ( attributes[ indexParam ].name.equalsIgnoreCase( formats[ c ][ 0 ]))
                {
                    try
                    {
                        // A pattern that does not suit a double falls back to the plain number,
                        // traced when enabled.
                        return( String.format( formats[ c ][ 1 ],
                            Double.valueOf( attributes[ indexParam ].numberValue )));
                    }
                    catch ( IllegalArgumentException illegalArgumentException )
                    {
                        // Bad format string
                        if ( traceEnabled )
                            debugArea.append(
                                "ERROR: " + formats[ c ][ 1 ] + "\n" );

                        return tempBuffer.append( attributes[ indexParam ].numberValue ).toString();
                    }
                }

            return tempBuffer.append( attributes[ indexParam ].numberValue ).toString();

        case 'S':
            return attributes[ indexParam ].textValue;

        default:
            return "";
        }
    }

    /**
     * Explains the current prompt. If the goal below the top is trying a rule with the prompted
     * attribute as a premise, the page names that goal, shows the rule and says which of its
     * premise attributes are determined; otherwise it says the attribute was requested directly.
     * Return leads back to the prompt.
     */
    private int showWhyAsk()
    {
        StringBuffer question = new StringBuffer( 500 );
        boolean direct = true;
        int j;

        // Is the prompted attribute a premise of the parent goal's current rule?
        if (( goalTop != 0 ) && ( goalStack[ goalTop - 1 ].ruleLink != -1 ) &&
                (( j = ruleLinks[ goalStack[ goalTop - 1 ].ruleLink ].rule ) > -1 ))
        {
            for ( int k = rules[ j ].firstPremise; k < rules[ j ].firstPremise + rules[ j ].premiseCount; k++ )
                if ( premises[ k ].attr == goalStack[ goalTop ].attr )
                {
                    direct = false;
                    break;
                }
        }

        if ( direct == false )
        {
            int ruleIndex = ruleLinks[ goalStack[ goalTop - 1 ].ruleLink ].rule;

            if ( goalTop > 0 )
                question.append( toFindText + " <b>" +
                    attributes[ goalStack[ goalTop - 1 ].attr ].name + "</b> " + valueForText + " <b>" +
                    attributes[ goalStack[ goalTop ].attr ].name + "</b> " + neededText + "<p>" );

            question.append( "<font face=\"SansSerif\" color=\"" +
                colorToHex( titleColor ) + "\" size=3>" );
            question.append( ruleText( ruleIndex ) + "</font><br>" );

            for ( int k = rules[ ruleIndex ].firstPremise; k < rules[ ruleIndex ].firstPremise + rules[ ruleIndex ].premiseCount; k++ )
            {
                int m = premises[ k ].attr;
                boolean nix = false;

                // A premise attribute is listed once even when several premises name it.
                for ( int r = rules[ ruleIndex ].firstPremise; r < k; r++ )
                    if ( m == premises[ r ].attr )
                        nix = true;

                if ( nix == false )
                {
                    question.append( valueForPrompt + " <b>" +
                        attributes[ m ].name + "</b>" );

                    if ( attributes[ m ].confidence >= minConfidence )
                        question.append( " " + determinedText + "<br>" );
                    else
                        question.append( " " + notYetDeterminedText + "<br>" );
                }
            }
        }
        else
            question.append( valueForText + " <b>" +
                attributes[ goalStack[ goalTop ].attr ].name + "</b> " + directPromptText );

        showPage( question.toString(), false, false, returnButton );
        return 0;
    }

    /**
     * Renders a rule as HTML with the translatable words: label, premises joined by the and/or
     * word, then conclusions. A string premise with alternatives reads like colour is red, green
     * or blue.
     */
    private String ruleText( int indexParam )
    {
        StringBuffer text = new StringBuffer( 1000 );
        text.append( "<b>" + ruleHeading + "</b>" + " " +
                rules[ indexParam ].label + "<br>" );

        text.append( "<b>" + ifText + "</b> " );

        for ( int k = rules[ indexParam ].firstPremise; k < rules[ indexParam ].firstPremise + rules[ indexParam ].premiseCount; k++ )
        {
            // Multi-valued attributes read as "one of the values of" for ':' and "none of the
            // values of" for 'x'.
            if (( premises[ k ].operator == ':' ) && ( attributes[ premises[ k ].attr ].maxValues > 1 ))
                text.append( oneOfText + " " );
            else if (( premises[ k ].operator == 'x' ) && ( attributes[ premises[ k ].attr ].maxValues > 1 ))
                text.append( noneOfText + " " );

            // Attribute name
            text.append( attributes[ premises[ k ].attr ].name );

            // Rule expression
            switch ( premises[ k ].operator )
            {
            case '!':
                text.append( " " + isNotText + " " );
                break;

            case ':':
            case 'x':
                text.append( " " + isText + " " );
                break;

            case '<':
                text.append( " " + lessThanText + " " );
                break;

            case '=':

                // A boolean premise = True shows just the name; = False shows "is false".
                if (( attributes[ premises[ k ].attr ].type != 'B' ) ||
                        ( premises[ k ].truthValue == false ))
                    text.append( " " + isText + " " );

                break;

            case '>':
                text.append( " " + greaterThanText + " " );
                break;

            case '?':
                text.append( " " + determinedText + " " );
                break;

            case 'g':
                text.append( " " + greaterOrEqualText + " " );
                break;

            case 'l':
                text.append( " " + lessOrEqualText + " " );
                break;

            default:
                break;
            }

            if ( premises[ k ].operator != '?' )
            {
                switch ( attributes[ premises[ k ].attr ].type )
                {
                case 'B':

                    if ( premises[ k ].truthValue == false )
                        text.append( falseLabel );

                    break;

                case 'N':
                    text.append( premises[ k ].numberValue );
                    break;

                case 'S':
                    text.append( premises[ k ].text );

                    // Alternatives follow the comparand with commas, the last one after the or
                    // word.
                    for ( int tempInt2 = premises[ k ].firstAlternative; tempInt2 <
                            premises[ k ].firstAlternative + premises[ k ].alternativeCount; tempInt2++ )
                    {
                        if ( tempInt2 == ( premises[ k ].firstAlternative + premises[ k ].alternativeCount - 1 ))
                            text.append( " " + orText + " " );
                        else
                            text.append( ", " );

                        text.append( values[ tempInt2 ]);
                    }

                    break;

                default:
                    break;
                }
            }

            // A one-premise rule, with logic 'U', gets no joining word.
            if (
                    ( rules[ indexParam ].logic == 'A' ) &&
                    ( k <
                    ( rules[ indexParam ].firstPremise + rules[ indexParam ].premiseCount -
                    1 )))
                text.append( " " + andText + "<br>" );
            else if ((
                    rules[ indexParam ].logic == 'O' ) &&
                    ( k <
                    ( rules[ indexParam ].firstPremise + rules[ indexParam ].premiseCount -
                    1 )))
                text.append( " " + orText + "<br>" );
            else
                text.append( "<br>" );
        }

        text.append( "<b>" + thenText + "</b> " );

        for ( int k = rules[ indexParam ].firstConclusion; k < rules[ indexParam ].firstConclusion + rules[ indexParam ].conclusionCount; k++ )
        {
            // A boolean conclusion set True shows only the name.
            if (( attributes[ conclusions[ k ].attrIndex ].type == 'B' ) &&
                    ( conclusions[ k ].truthValue == true ))
                text.append( attributes[ conclusions[ k ].attrIndex ].name );
            else
                text.append( attributes[ conclusions[ k ].attrIndex ].name +
                    " " + isLabel + " " );

            boolean workBoolean = false;

            if (( conclusions[ k ].key != null ) && ( conclusions[ k ].key.length() > 0 ) && ( conclusions[ k ].key.charAt( 0 ) == '{' ))
            {
                workBoolean = true;
                int i;

                if (( i = conclusions[ k ].key.indexOf( '}' )) > -1 )
                {
                    String text2 = conclusions[ k ].key.substring( 1, i );
                    String text3 = "";

                    // "#" in a formula is shown as the COUNT label
                    for ( int j = 0; j < text2.length(); j++ )
                    {
                        if ( text2.charAt( j ) == '#' )
                            text3 += countLabel;
                        else
                            text3 += text2.charAt( j );
                    }

                    text.append( text3 );
                }
                else
                    text.append( conclusions[ k ].key.substring( 1 ));
            }

            if ( workBoolean == false )
                switch ( attributes[ conclusions[ k ].attrIndex ].type )
                {
                case 'B':

                    if ( conclusions[ k ].truthValue == false )
                        text.append( falseLabel );

                    break;

                case 'N':
                    text.append( conclusions[ k ].numberValue );
                    break;

                case 'S':
                    text.append( conclusions[ k ].key );
                    break;

                default:
                    break;
                }

            // A factor other than 100 follows in brackets, padded to five characters, e.g. (
            // 90.0%).
            if ( conclusions[ k ].factor != 100 )
                text.append( " (" + String.format( "%5.1f", conclusions[ k ].factor ) + "%)" );

            if (
                    k <
                    (
                    rules[ indexParam ].firstConclusion + rules[ indexParam ].conclusionCount -
                    1 ))
                text.append( " " + andText + "<br>" );
            else
                text.append( "<br>" );
        }

        return text.toString();
    }

    /**
     * Two lowercase hex digits per channel: Color(0, 255, 128) gives "#00ff80".
     */
    private static String colorToHex( Color color )
    {
        String r, g, b, rgb;
        rgb   = "#";
        r     = "00" + Integer.toHexString( color.getRed());
        rgb  += r.substring( r.length() - 2 );
        g     = "00" + Integer.toHexString( color.getGreen());
        rgb  += g.substring( g.length() - 2 );
        b     = "00" + Integer.toHexString( color.getBlue());
        rgb  += b.substring( b.length() - 2 );
        return rgb;
    }

    /**
     * Builds the results page: for each goal, from the last GOAL to the first, every slot at or
     * above minConfidence and not hidden is listed with its confidence, numbered "Value n of" for
     * multi-valued attributes. A defaulted slot is skipped once an earlier slot of the chain was
     * defaulted. A value with a matching HYPERLINK becomes a link, and the hint line is added once
     * any link is shown.
     */
    private void showResults()
    {
        StringBuffer tempBuffer = new StringBuffer( 500 );
        boolean saw = false;
        tempBuffer.append( "<font face=\"SansSerif\" color=\"" +
            colorToHex( promptColor ) + "\" size=3>" );
        tempBuffer.append(
            "<b>" + resultsHeading + " " );

        tempBuffer.append( "<font color=\"" + colorToHex( titleColor ) + "\">" );
        tempBuffer.append( appTitle + "</font></b><p>" );

        for ( int j = goalCount - 1; j > -1; j-- )
        {
            int k = goalIndices[ j ];
            boolean keepGoing = false;
            int valueIndex = 1;
            boolean saw2      = false;

            do
            {
                if (( attributes[ k ].confidence >= minConfidence ) &&
                        (( attributes[ k ].defaulted == false ) || ( keepGoing == false )) &&
                        attributes[ k ].hidden == false )
                {
                    boolean nix = false;
                    String valueText = attrValueString( k );
                    int r;

                    for ( r = 0; r < infoLinkCount; r++ )
                    {
                        if ( attributes[ k ].name.equalsIgnoreCase(
                                infoLinks[ r ][ 0 ]) && valueText.equalsIgnoreCase(
                                infoLinks[ r ][ 1 ]))
                        {
                            nix = true;
                            saw = true;
                            break;
                        }
                    }

                    if ( nix && traceEnabled )
                    {
                        String target = infoLinks[ r ][ 2 ];

                        if ( infoLinks[ r ][ 2 ].substring( 0, 1 ).equals( "@" ))
                            target = target.substring( 1 );

                        debugArea.append(
                            "Added hyperlink for: " + infoLinks[ r ][ 0 ] + " = " + infoLinks[ r ][ 1 ] + " " + target + "\n" );
                    }

                    String workThreadA;

                    if ( attributes[ k ].maxValues > 1 )
                        workThreadA = valueLabel + " " + valueIndex + " " + ofText;
                    else
                        workThreadA = "";

                    if ( nix == true )
                        tempBuffer.append( workThreadA + "<b> " + attributes[ k ].name + "</b> " +
                            isResultText + " <b>" + "<a HREF=\"" +
                            infoLinks[ r ][ 2 ] + "\">" + attrValueString( k ) +
                            "</a></b> (" +
                            String.format( "%5.1f", attributes[ k ].confidence ) +
                            confidenceSuffix + ")<p>" );
                    else
                        tempBuffer.append( workThreadA + "<b> " + attributes[ k ].name + "</b> " + isResultText + " <b>" + attrValueString( k ) +
                            "</b> (" + String.format( "%5.1f", attributes[ k ].confidence ) + confidenceSuffix + ")<p>" );

                    saw2 = true;
                    valueIndex++;
                }
                else if (( saw2 == false ) && ( hideUndetermined == false ) && ( attributes[ k ].hidden == false ))
                {
                    // The "could not be determined" line appears at most once per goal, only
                    // before any of its values were listed, and not for hidden slots or after a
                    // bare NOSHOW.
                    tempBuffer.append( "<b>" + attributes[ k ].name + "</b> " + notDeterminedText + "<p>" );
                    saw2 = true;
                }

                if ( attributes[ k ].defaulted )
                    keepGoing = true;
            }
            while (( k = attributes[ k ].nextSlot ) != -1 );
        }

        if ( saw )
            tempBuffer.append( clickLinkHint );

        // The results page offers the all-conclusions entry, Go Back and Restart.
        showPage( tempBuffer.toString() + "</font>", true, true, restartButton );
    }

    /**
     * Replaces the screen with an HTML page in a scrolling editor, a combo of determined attribute
     * names for Explain, an optional Go Back button and endButton. finish puts the all-conclusions
     * entry first; backward adds Go Back.
     */
    private void showPage( String text, boolean finish, boolean backward, JButton
        endButton )
    {
        BorderLayout border = new BorderLayout( 2, 1 );
        StringBuffer tempBuffer = new StringBuffer( 500 );
        Container contentPane = getContentPane();
        goalNameCount = 0;
        goalNames     = new String[ attrCount ];
        goalCombo     = new JComboBox();

        // Names of slots at or above minConfidence; copies repeat a name, and repeats are removed
        // below.
        for ( int tempInt = 0; tempInt < attrCount; tempInt++ )
            if ( attributes[ tempInt ].confidence >= minConfidence )
                goalNames[ goalNameCount++ ] = attributes[ tempInt ].name;

        sortStrings( goalNames, goalNameCount );
        int add = 0;

        // Remove duplicate names
        for ( int tempInt2 = 1; tempInt2 < goalNameCount; tempInt2++ )
            if ( goalNames[ tempInt2 ].equalsIgnoreCase( goalNames[ tempInt2 - 1 ]) == false )
            {
                // Compacts in place: a, A, b becomes a, b with a count of 2, since names compare
                // without case.
                goalNames[ ++add ] = goalNames[ tempInt2 ];
            }

        // An empty list stays at 0.
        if ( goalNameCount > 0 )
            goalNameCount = add + 1;

        if ( finish )
            goalCombo.addItem( allConclusionsLabel );

        // Combo entries are trimmed to the width left by the Explain and end buttons, Go Back when
        // shown, and a three-W margin.
        int gboxOffset = explainButton.getWidth() + endButton.getWidth() +
            fontMetrics.stringWidth( "WWW" );

        if ( backward )
            gboxOffset += goBackButton.getWidth();

        if ( goalNameCount > 0 )
            goalCombo.addItem( truncateLabel( "", goalNames[ 0 ],
                ( panelWidth - ( gboxOffset )) ));

        for ( int tempInt = 1; tempInt < goalNameCount; tempInt++ )
            if ( goalNames[ tempInt ].equalsIgnoreCase( goalNames[ tempInt - 1 ]) == false )
                goalCombo.addItem( truncateLabel( "", goalNames[
                    tempInt ], ( panelWidth - ( gboxOffset )) ));

        new ParserDelegator();
        resultEditor = new JEditorPane();
        resultEditor.setBackground( bgColor );
        resultEditor.setEditable( false );
        resultEditor.setMargin( new Insets( 2, 2, 2, 2 ));
        resultEditor.setContentType( "text/html" );
        // Links in the page are handled by LinkActivator.
        resultEditor.addHyperlinkListener( new LinkActivator( this ));
        tempBuffer.append( "<html><body bgcolor=\"" + colorToHex( bgColor ) + "\">" );
        tempBuffer.append( "<font face=\"SansSerif\" color=\"" + colorToHex( promptColor ) + "\" size=3>" );
        tempBuffer.append( text );
        tempBuffer.append( "</font>" );
        tempBuffer.append( "</body></html>" );
        resultEditor.setContentType( "text/html" );

        try
        {
            resultEditor.setText( tempBuffer.toString());
        }
        catch ( Exception exception )
        {
            if ( traceEnabled )
                debugArea.append(
                    "\n\nsetText exception=" + exception + " message=" + exception.getMessage() + "\n" );
        }

        // The caret at 0 makes the page open at its top.
        resultEditor.setCaretPosition( 0 );
        JScrollPane scrollPane = new JScrollPane( resultEditor );
        bottomPanel.removeAll();
        contentPane.removeAll();
        // The frame around the coloured HTML body is light grey.
        contentPane.setBackground( Color.lightGray );
        contentPane.setLayout( border );
        contentPane.add( "Center", scrollPane );
        contentPane.add( "South", bottomPanel );

        // Explain and the combo appear only when something is determined.
        if ( goalNameCount > 0 )
        {
            bottomPanel.add( explainButton );
            bottomPanel.add( goalCombo );
        }

        if ( backward )
            bottomPanel.add( goBackButton );

        bottomPanel.add( endButton );
        bottomPanel.setBackground( Color.lightGray );
        validate();
        repaint();
    }

    // Case-insensitive sort of the first size entries
    private static int sortStrings( String[] array, int size )
    {
        int j;

        // Gap passes halve down to 1; the last, with gap 1, is an insertion sort over the whole
        // range, so the result is ordered. Swaps happen only when strictly smaller after
        // upper-casing, so names equal apart from case keep their order.
        for ( int gap = size / 2; gap > 0; gap = gap / 2 )
            for ( int tempInt = gap; tempInt < size; tempInt++ )
                for ( j = tempInt - gap;
                        (( j >= 0 ) && ( array[ j + 1 ].toUpperCase().compareTo( array[ j ].toUpperCase()) < 0 )); j -= gap )
                {
                    String tempStr = array[ j ];
                    array[ j ]          = array[ j + 1 ];
                    array[ j + 1 ]      = tempStr;
                }

        return 0;
    }

    /**
     * Parses a premise: a quoted attribute name, an operator and, unless the operator is '?', a
     * comparand. The comparand fixes the attribute type the first time: quoted text makes it a
     * string, True or False a boolean, anything else a number; a clash with an earlier type gives
     * 600. The rule is then linked into the attribute's premise list.
     */
    private int parsePremise( String current )
    {
        if ( premiseCount >= 3600 )
            return 260;

        premises[ premiseCount ] = new Token( this );
        String attrToken;

        if (( attrToken = nextToken( current )) == null )
            return 430;

        if ( quotedToken == false )
            return 400;

        int k;

        // An attribute first named here is created with type 'U'.
        if (( k = findOrAddAttr( attrToken, true )) < 0 )
            return -k;

        premises[ premiseCount ].attr = k;
        // premiseCount is raised before the rest is checked, so a premise that then fails still
        // counts; any failure ends the load.
        rules[ ruleCount - 1 ].premiseCount++;
        char firstChar = attributes[ k ].type;
        String comparand;

        if (( comparand = nextToken( current )) == null )
            return 460;

        if ( comparand.length() == 2 )
        {
            // Two-character operators map to single letters
            int opIndex;

            // Two-character operators are found at even positions of the table and halved: "<="
            // gives 'l', ">=" 'g' and "!:" 'x', while "!=" and "<>" both give '!'. A match at an
            // odd position, such as "=>", is no operator.
            if (( opIndex = "<=>=!:!=<>".indexOf( comparand, 0 )) < 0 || opIndex % 2 != 0 )
                return 460;

            premises[ premiseCount ].operator = "lgx!!".charAt( opIndex / 2 );
        }
        else
        {
            // Single operators are ? = > < ! and :, with ! meaning not equal.
            if ( "?=><!:".indexOf( comparand.charAt( 0 )) < 0 )
                return 460;

            premises[ premiseCount ].operator = comparand.charAt( 0 );
        }

        if ( premises[ premiseCount ].operator != '?' )
        {
            if (( comparand = nextToken( current )) == null )
                return 440;
        }
        else
        {
            // '?' takes no comparand, and the attribute type is left as it is.
            comparand = "";
            premises[ premiseCount ].text = "";
            quotedToken = false;
        }

        if ( quotedToken )
        {
            // String value
            premises[ premiseCount ].text = comparand;

            if (( firstChar != 'U' ) && ( firstChar != 'S' ))
                return 600;

            attributes[ k ].type = 'S';

            // For ':' and 'x', any further quoted tokens on the line are alternatives, stored
            // consecutively in values, from firstAlternative for alternativeCount entries, both 0
            // when there are none.
            if ( ":x".indexOf( premises[ premiseCount ].operator ) > -1 )
            {
                // Further quoted values are alternatives
                premises[ premiseCount ].firstAlternative = valueCount;
                premises[ premiseCount ].alternativeCount = 0;
                int savedColumn;

                // For ':' and 'x' the quoted tokens that follow are alternatives; the column is
                // restored to before the token that ended the run, so a trailing AND or OR is
                // still read by the loader.
                while ( true )
                {
                    savedColumn = columnIndex;
                    String s = nextToken( current );

                    if ( !quotedToken || s == null )
                        break;

                    if ( valueCount >= 2000 )
                        return 300;

                    premises[ premiseCount ].alternativeCount++;
                    values[ valueCount++ ] = s;
                }

                columnIndex = savedColumn;

                if ( premises[ premiseCount ].alternativeCount == 0 )
                    premises[ premiseCount ].firstAlternative = 0;
            }
        }
        else if ( comparand.equalsIgnoreCase( "True" ))
        {
            // True and False are recognized unquoted, in any case.
            premises[ premiseCount ].truthValue = true;

            if (( firstChar != 'U' ) && ( firstChar != 'B' ))
                return 600;

            attributes[ k ].type = 'B';
        }
        else if ( comparand.equalsIgnoreCase( "False" ))
        {
            premises[ premiseCount ].truthValue = false;

            if (( firstChar != 'U' ) && ( firstChar != 'B' ))
                return 600;

            attributes[ k ].type = 'B';
        }
        else if ( premises[ premiseCount ].operator != '?' )
        {
            // Numeric value
            if (( firstChar != 'U' ) && ( firstChar != 'N' ))
                return 600;

            // The type is set before the number is parsed; a non-number then ends the load with
            // 610.
            attributes[ k ].type = 'N';

            try
            {
                double tempDouble = Double.valueOf( comparand.trim());
                premises[ premiseCount ].numberValue = tempDouble;
            }
            catch ( NumberFormatException numberFormatException )
            {
                return 610;
            }
        }

        int linkResult;

        // Links the rule into the attribute's premise list; a rule already listed is not linked
        // twice.
        if (( linkResult = addRuleLink( true, k )) > 100 )
            return linkResult;

        // Counting the premise last makes premiseCount - 1 its index, which the loader takes as
        // the rule's firstPremise after the IF line.
        premiseCount++;
        return 0;
    }

    // Links the current rule to the attribute's premise (inverse) or conclusion list
    private int addRuleLink( boolean inverse, int attrParam )
    {
        int j, k;

        if ( inverse )
            k = j = attributes[ attrParam ].premiseLinks;
        else
            k = j = attributes[ attrParam ].conclusionLinks;

        // premiseLinks heads the list of rules using the attribute and conclusionLinks the list of
        // rules concluding it. Each node holds the rule index in rule and the next node in next,
        // with -1 at the end. New rules are appended at the tail, and a rule already listed is not
        // added twice.
        if ( j != -1 )
        {
            while ( j != -1 )
            {
                k = j; // Last link

                // ruleCount - 1 is the rule being parsed.
                if ( ruleLinks[ j ].rule == ruleCount - 1 )
                    break; // Rule already linked

                j = ruleLinks[ j ].next;
            }

            // A full pool of 4000 nodes gives 280.
            if ( linkCount >= 4000 )
                return 280;

            if ( j == -1 )
                ruleLinks[ k ].next = linkCount;
        }
        else if ( inverse )
            attributes[ attrParam ].premiseLinks = linkCount;
        else
            attributes[ attrParam ].conclusionLinks = linkCount;

        if ( j == -1 ) // No rule node exists
        {
            ruleLinks[ linkCount ] = new Viewport( this );
            ruleLinks[ linkCount ].next = -1;
            ruleLinks[ linkCount ].rule = ruleCount - 1;
            ruleLinks[ linkCount ].scale = 0;
            linkCount++;
        }

        return 0;
    }

    /**
     * Parses "[attr] = value" for THEN and DEFAULT lines. A quoted value starting with '{' is a
     * formula and makes the attribute numeric; other quoted values make it a string, True or False
     * a boolean, and anything else must be a number. A type clashing with an earlier use gives
     * 600, a bad number 610.
     */
    private int parseConclusion( String current, boolean inverse )
    {
        if ( conclusionCount >= 3600 )
            return 270;

        conclusions[ conclusionCount ] = new Attribute( this );
        String attrToken;

        if (( attrToken = nextToken( current )) == null )
            return 430;

        if ( quotedToken == false )
            return 400;

        int k;

        if (( k = findOrAddAttr( attrToken, true )) < 0 )
            return -k;

        conclusions[ conclusionCount ].attrIndex = k;
        conclusions[ conclusionCount ].factor = 100; // In case not assigned later

        // inverse true, used for THEN lines, counts the conclusion into the current rule and links
        // the rule to the attribute.
        if ( inverse )
            rules[ ruleCount - 1 ].conclusionCount++;

        char firstChar = attributes[ k ].type;
        String comparand;

        if (( comparand = nextToken( current )) == null )
            return 480;
        else if ( comparand.equals( "=" ) == false )
            return 480;
        else if (( comparand = nextToken( current )) == null )
            return 440;
        else if ( quotedToken )
        {
            conclusions[ conclusionCount ].key = comparand;

            if ( comparand.charAt( 0 ) == '{' )
                // Formula
                attributes[ k ].type = 'N';
            else if (( firstChar == 'U' ) || ( firstChar == 'S' ))
                attributes[ k ].type = 'S';
            else
                return 600;
        }
        else if ( comparand.equalsIgnoreCase( "True" ))
        {
            conclusions[ conclusionCount ].truthValue = true;

            if (( firstChar == 'U' ) || ( firstChar == 'B' ))
                attributes[ k ].type = 'B';
            else
                return 600;
        }
        else if ( comparand.equalsIgnoreCase( "False" ))
        {
            conclusions[ conclusionCount ].truthValue = false;

            if (( firstChar == 'U' ) || ( firstChar == 'B' ))
                attributes[ k ].type = 'B';
            else
                return 600;
        }
        else if (( firstChar == 'U' ) || ( firstChar == 'N' ))
        {
            attributes[ k ].type = 'N';

            try
            {
                double tempDouble = Double.valueOf( comparand.trim());
                conclusions[ conclusionCount ].numberValue = tempDouble;
            }
            catch ( NumberFormatException numberFormatException )
            {
                return 610;
            }
        }
        else
            return 600;

        int linkResult;

        if ( inverse && ( linkResult = addRuleLink( false, k )) > 100 )
            return linkResult;

        conclusionCount++;
        return 0;
    }

    /**
     * Finds a slot by name, ignoring case, and returns the first match, which is the first slot of
     * a MAXVALS chain since copies are appended later. Without withAdd an unknown name gives -540;
     * with it a new untyped, single-valued slot is added, or -230 once 600 exist. Callers negate
     * these into positive error codes.
     */
    private int findOrAddAttr( String attrParam, boolean withAdd )
    {
        for ( int k = 0; k < attrCount; k++ )
            if ( attributes[ k ].name.equalsIgnoreCase( attrParam ) == true )
                return k;

        if ( withAdd == false )
            return -540; // Unmatched attribute

        if ( attrCount >= 600 )
            return -230; // Too many attributes

        attributes[ attrCount ] = new RenderOptions( this );
        attributes[ attrCount ].name = attrParam;
        attributes[ attrCount ].type = 'U';
        attributes[ attrCount ].nextSlot = -1;
        attributes[ attrCount ].maxValues   = 1;
        attributes[ attrCount ].defaultIndex = -1;
        attributes[ attrCount ].promptIndex = -1;
        attributes[ attrCount ].premiseLinks = -1;
        attributes[ attrCount ].conclusionLinks = -1;
        attributes[ attrCount ].hidden   = false;
        attrCount++;
        return attrCount - 1;
    }

    /**
     * Reads one non-blank line. Only '\r' ends a line, and the single character after it is
     * skipped, so lines are expected to end in CR LF and a bare '\n' stays in the text. Blank and
     * whitespace-only lines are skipped but counted in lineNumber. At the end of the file the last
     * text is returned if not blank, otherwise null; a read error also gives null.
     */
    private String readLine( BufferedReader stream )
    {
        char workChar;
        int dataChar;
        StringBuffer tempBuffer = new StringBuffer( 1000 );
        // Tokenizing of the new line starts at its first character.
        columnIndex = 0;

        while ( true )
        {
            try
            {
                dataChar = stream.read();
                charsRead++;
            }
            catch ( Exception readex )
            {
                getAppletContext().showStatus( "File read error" );
                return null;
            }

            if ( dataChar == -1 )
            {
                lineNumber++;

                if (( tempBuffer.length() > 0 ) &&
                        ( tempBuffer.toString().trim().length() > 0 ))
                    return tempBuffer.toString(); // Return last value

                return null;
            }

            if (( workChar = ( char )dataChar ) == '\r' ) // End of line
            {
                lineNumber++;

                // Skip the following line feed
                try
                {
                    stream.skip( 1 );
                }
                catch ( Exception eof )
                {
                    getAppletContext().showStatus( "File read error" );
                    return null;
                }

                if (( tempBuffer.length() > 0 ) &&
                        ( tempBuffer.toString().trim().length() > 0 ))
                    return tempBuffer.toString();

                continue; // Skip blank lines
            }

            tempBuffer.append( workChar );
        }
    }

    /**
     * Returns the next token of current from columnIndex and moves past it, or null at the end.
     * Operators are one character from ?=<>!:@, joined with a following '=', ':' or '>', so "<="
     * and "!:" come back whole. Text in double or single quotes or brackets comes back without its
     * marks, and a {formula} keeps its braces; these set quotedToken. Anything else runs to the
     * next space or tab, so [colour] gives colour.
     */
    private String nextToken( String current )
    {
        char thisChar;
        char searchChar;
        int limit = current.length();
        StringBuffer value = new StringBuffer( 100 );
        quotedToken = false;

        // EOL
        if ( columnIndex >= limit )
            return null;

        // Skip past spaces and tabs:
        for ( thisChar = current.charAt( columnIndex ); ( " \t".indexOf( thisChar ) > -1 ) &&
                ( columnIndex < limit - 1 ); thisChar = current.charAt( ++columnIndex ))
            ;

        if ( columnIndex >= limit )
        {
            // EOL
            return null;
        }
        else if ( columnIndex < limit )
        {
            thisChar = current.charAt( columnIndex );

            if ( "?=<>!:@".indexOf( thisChar ) > -1 )
            {
                // Operator of one or two characters
                value.append( thisChar );

                // A second character of =, : or > joins the operator.
                if (( columnIndex + 1 < limit ) && ( "=:>".indexOf( current.charAt( columnIndex + 1 )) > -1 ))
                {
                    columnIndex++;
                    value.append( current.charAt( columnIndex ));
                }

                columnIndex++;
                return value.toString();
            }
            else if (
                    ( thisChar == '"' ) ||
                    ( thisChar == '\'' ) ||
                    ( thisChar == '[' ) ||
                    ( thisChar == '{' ) )
            {
                // Quoted value; a {formula} keeps its braces
                switch ( thisChar )
                {
                case '[':
                    searchChar = ']';
                    break;

                case '{':
                    searchChar = '}';
                    break;

                default:
                    searchChar = thisChar;
                }

                quotedToken = true;

                // Braces are put back so callers can recognize a formula.
                if ( searchChar == '}' )
                    value.append( '{' );

                while (( thisChar = current.charAt( ++columnIndex )) != searchChar &&
                        columnIndex < limit - 1 )
                    value.append( thisChar );

                if ( columnIndex < limit )
                    columnIndex++; // Skip past ending mark

                if ( searchChar == '}' )
                    value.append( '}' );

                return value.toString();
            }
            else
            {
                value.append( thisChar );
                columnIndex++;

                // Unquoted string ends at space or tab
                while (( columnIndex < limit ) && ( " \t".indexOf( thisChar = current.charAt( columnIndex )) == -1 ))
                {
                    value.append( thisChar );
                    columnIndex++;
                }

                // Trailing whitespace at the end of the line yields an empty run, reported as the
                // end of the line.
                if ( value.toString().trim().length() == 0 )
                    return null;

                return value.toString();
            }
        }
        else if ( columnIndex > limit )
        {
            return null;
        }
        else
        {
            return value.toString();
        }
    }

    /**
     * Applet parameter, or defaultValue when the page does not supply it.
     */
    private String getParameterOrDefault( String param, String defaultValue )
    {
        if ( getParameter( param ) != null )
            return getParameter( param );

        return defaultValue;
    }

    @Override
    public void destroy()
    {
        // Hides the developer window when the applet is destroyed.
        if ( debugFrame != null )
            debugFrame.setVisible( false );
    }
}
