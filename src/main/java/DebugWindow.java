/*
 * Builds a Swing frame that shows the rule engine's trace output, with buttons to toggle tracing,
 * dump or analyze the knowledge base, and hide the window. The buttons, text area, button panel
 * and trace flags all live as fields on the engine passed in; the frame only listens to them.
 * Tracing starts on, and each toggle rebuilds the button row to show the button for the current
 * state.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

final class DebugWindow extends JFrame implements ActionListener
{
   private e2gRuleEngine engine;

   /**
    Creates a blank debug window frame.
   */
   DebugWindow()
   {
      // Leaves engine unset; only the two-argument constructor registers this frame as a button
      // listener.
      super();
   }

   /**
    Creates the debug window frame with its trace output area and control buttons, and turns tracing on.
   */
   DebugWindow(e2gRuleEngine e, String desc)
   {
      super(desc);

      engine = e;
      engine.traceOnButton = new JButton("Trace is ON");
      engine.traceOnButton.addActionListener(this);
      engine.traceOffButton = new JButton("Trace is OFF");
      engine.traceOffButton.addActionListener(this);
      engine.dumpButton = new JButton("Display KB dump");
      engine.dumpButton.addActionListener(this);
      engine.closeButton = new JButton("Close debug window");
      engine.closeButton.addActionListener(this);
      engine.analyzeButton = new JButton("Analyze KB");
      engine.analyzeButton.addActionListener(this);

      setBackground(Color.lightGray);
      setSize(new Dimension(600, 350));

      engine.debugArea = new JTextArea();
      // Wrapping is read once here, so later changes to the engine's wrap setting do not reach an
      // open window.
      engine.debugArea.setLineWrap(engine.wrapWords);
      engine.debugArea.setWrapStyleWord(engine.wrapWords);
      JScrollPane scroll = new JScrollPane(engine.debugArea);
      setLayout(new BorderLayout());
      add("Center", scroll);
      // Tracing starts on, matching the Trace is ON button placed in the row below.
      engine.traceEnabled = true;
      engine.errorPanel.add(engine.traceOnButton);
      engine.errorPanel.add(engine.dumpButton);
      engine.errorPanel.add(engine.analyzeButton);
      engine.errorPanel.add(engine.closeButton);
      engine.errorPanel.setBackground(Color.lightGray);
      // Adding the engine's shared panel here moves it out of any container that held it before.
      add("South", engine.errorPanel);
      setVisible(true);
   }

   /**
    Handles the debug window buttons: toggles trace mode, dumps or analyzes the knowledge base, or closes the window.
   */
   public final void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();

      // Each label shows the current state, so pressing Trace is ON turns tracing off and swaps in
      // the OFF button; the row is rebuilt in the same order and validated so the layout shows the
      // swap.
      if (source == engine.traceOnButton)
      {
         engine.errorPanel.removeAll();
         engine.errorPanel.add(engine.traceOffButton);
         engine.errorPanel.add(engine.dumpButton);
         engine.errorPanel.add(engine.analyzeButton);
         engine.errorPanel.add(engine.closeButton);
         engine.errorPanel.validate();
         engine.traceEnabled = false;
      }
      else if (source == engine.traceOffButton)
      {
         engine.errorPanel.removeAll();
         engine.errorPanel.add(engine.traceOnButton);
         engine.errorPanel.add(engine.dumpButton);
         engine.errorPanel.add(engine.analyzeButton);
         engine.errorPanel.add(engine.closeButton);
         engine.errorPanel.validate();
         engine.traceEnabled = true;
      }
      else if (source == engine.dumpButton)
         engine.dumpKnowledgeBase();
      else if (source == engine.analyzeButton)
         engine.showAnalysis();
      else if (source == engine.closeButton)
      {
         // The frame is hidden, not disposed, so its components and the engine fields that point
         // to them stay valid.
         engine.traceEnabled = false;
         engine.debugEnabled = false;
         setVisible(false);
      }
   }
}
