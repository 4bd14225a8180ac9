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
      super();
   }

   /**
    Creates the debug window frame with its trace output area and control buttons, and turns tracing on.
   */
   DebugWindow(e2gRuleEngine e, String desc)
   {
      super(desc);

      engine = e;
      // Each trace button is labelled with the current state; clicking it switches to the opposite
      // state and shows the other button.
      engine.errorExitButton = new JButton("Trace is ON");
      engine.errorExitButton.addActionListener(this);
      engine.confirmButton = new JButton("Trace is OFF");
      engine.confirmButton.addActionListener(this);
      engine.cancelButton = new JButton("Display KB dump");
      engine.cancelButton.addActionListener(this);
      engine.exitButton = new JButton("Close debug window");
      engine.exitButton.addActionListener(this);
      engine.helpButton = new JButton("Analyze KB");
      engine.helpButton.addActionListener(this);

      setBackground(Color.lightGray);
      setSize(new Dimension(600, 350));

      engine.debugArea = new JTextArea();
      // Wrapping is read once here; later changes to wrapWords do not affect this area.
      engine.debugArea.setLineWrap(engine.wrapWords);
      engine.debugArea.setWrapStyleWord(engine.wrapWords);
      JScrollPane scroll = new JScrollPane(engine.debugArea);
      setLayout(new BorderLayout());
      add("Center", scroll);
      // Opening the window turns tracing on, matching the "Trace is ON" button shown first.
      engine.traceEnabled = true;
      // errorPanel must already exist on the engine before this constructor runs.
      engine.errorPanel.add(engine.errorExitButton);
      engine.errorPanel.add(engine.cancelButton);
      engine.errorPanel.add(engine.helpButton);
      engine.errorPanel.add(engine.exitButton);
      engine.errorPanel.setBackground(Color.lightGray);
      add("South", engine.errorPanel);
      setVisible(true);
   }

   /**
    Handles the debug window buttons: toggles trace mode, dumps or analyzes the knowledge base, or closes the window.
   */
   public final void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();

      if (source == engine.errorExitButton)
      {
         // Buttons are removed and re-added so the toggle stays first; validate lays the panel out
         // again.
         engine.errorPanel.removeAll();
         engine.errorPanel.add(engine.confirmButton);
         engine.errorPanel.add(engine.cancelButton);
         engine.errorPanel.add(engine.helpButton);
         engine.errorPanel.add(engine.exitButton);
         engine.errorPanel.validate();
         engine.traceEnabled = false;
      }
      else if (source == engine.confirmButton)
      {
         engine.errorPanel.removeAll();
         engine.errorPanel.add(engine.errorExitButton);
         engine.errorPanel.add(engine.cancelButton);
         engine.errorPanel.add(engine.helpButton);
         engine.errorPanel.add(engine.exitButton);
         engine.errorPanel.validate();
         engine.traceEnabled = true;
      }
      else if (source == engine.cancelButton)
         engine.dumpKnowledgeBase();
      else if (source == engine.helpButton)
         engine.showAnalysis();
      else if (source == engine.exitButton)
      {
         // Closing turns off both trace and debug output; the window is hidden, not disposed, so
         // its components stay reusable.
         engine.traceEnabled = false;
         engine.debugEnabled = false;
         setVisible(false);
      }
   }
}
