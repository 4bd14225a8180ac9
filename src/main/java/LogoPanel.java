/*
 * Paints a text logo with a one-pixel shadow and a small centered subtitle over a solid background
 * color. All text is drawn at fixed baselines on each paint, so the panel needs about 50 pixels of
 * height to show the subtitle.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

final class LogoPanel extends JPanel
{
   private Color background;

   /**
    Creates a LogoPanel object with the given background color.
   */
   public LogoPanel(Color bg)
   {
      background = bg;
   }

   /**
    Overrides default panel paint method to draw the text based logo in this Panel object.
   */
   @Override
   public final void paint(Graphics g)
   {
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
      g2.setColor(background);
      // Overriding paint itself skips the normal background, border and child painting, so this
      // fill covers the whole panel first.
      g2.fillRect(0, 0, getWidth(), getHeight());

      Font heavy = new Font("Helvetica", Font.BOLD, 30);
      FontMetrics metrics = g2.getFontMetrics(heavy);
      Font italic = new Font("Helvetica", Font.BOLD | Font.ITALIC, 30);
      Dimension d = getSize();
      int panel_width = d.width;
      // A panel narrower than the measured logo gives a negative x and clips the left side.
      int x = (panel_width - metrics.stringWidth("eInsightNow .example")) / 2;

      g2.setColor(Color.black);
      g2.setFont(heavy);
      g2.drawString("eInsight", x, 35);
      g2.setFont(italic);
      g2.drawString("Now", metrics.stringWidth("eInsight") + x, 35);
      g2.setFont(heavy);
      g2.drawString(".example", metrics.stringWidth("eInsightNow") + x, 35);
      g2.setColor(Color.red);
      // The colored pass sits one pixel right and down of the black one, leaving black as a shadow
      // edge; the blue e then covers the first red letter.
      g2.drawString("eInsight", x + 1, 36);
      g2.setColor(Color.blue);
      g2.drawString("e", x + 1, 36);
      g2.setFont(italic);
      g2.drawString("Now", metrics.stringWidth("eInsight") + x + 1, 36);
      g2.setColor(Color.lightGray);
      g2.setFont(heavy);
      g2.drawString(".example", metrics.stringWidth("eInsightNow") + x + 1, 36);

      Font normal = new Font("Helvetica", Font.BOLD, 10);
      FontMetrics smallm = g2.getFontMetrics(normal);
      g2.setFont(normal);
      g2.setColor(Color.black);
      String title = "Web-Enabled Expert Systems (e2gRuleEngine v8.04)";
      // With a 300-pixel logo span and a 240-pixel title, width is 60 and the title starts at x +
      // 30.
      int width= metrics.stringWidth("eInsightNow.example") - smallm.stringWidth(title);
      g2.drawString(title, x + width / 2, 50);
   }
}
