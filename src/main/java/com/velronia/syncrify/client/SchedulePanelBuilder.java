/*
 * Lays out a scheduler panel whose components the caller creates and keeps, so it can read the
 * selections later. Seven day checkboxes are stacked at x = 0. Labels and the hour and minute
 * combo boxes sit in a second column at x = 140. The two static helpers supply zero-padded time
 * strings for the combo boxes, and each build appends 24 hours and 60 minutes to whatever the
 * models already hold.
 */
package com.velronia.syncrify.client;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SchedulePanelBuilder {	

	/**
	 * Index i holds hour i, from "00" to "23", so a selected index maps straight to the hour.
	 */
	public static String[] getHours() {
		String hour[] = new String[24];
		for( int i = 0; i <= 23; i++ ) {
			// Only single digits get a leading zero: 7 becomes "07", while 12 stays "12".
			if ( i >= 0 && i <= 9 )
				hour[i] = "0" + i;
			else
				hour[i] = String.valueOf( i );
		}
		return hour;
	}
	
	/**
	 * Same padding as the hours, giving 60 entries from "00" to "59".
	 */
	public static String[] getMinutes() {
		String minute[] = new String[60];
		for( int i = 0; i <= 59; i++ ) {
			if ( i >= 0 && i <= 9 )
				minute[i] = "0" + i;
			else
				minute[i] = String.valueOf( i );
		}
		return minute;
	}
	
	public JPanel buildSchedulePanel(JCheckBox  selDaySunday, JComponent  selDayMonday, JCheckBox  selDayTuesday, JCheckBox  selDayWednesday, 
			JCheckBox  selDayThursday, JComponent  selDayFriday, JComponent  selDaySaturday, JComboBox<String> selDayOfWeekHour, JComboBox<String> selDayOfWeekMinute, 
			Dimension nullDimension, boolean showHeader) {
		
		JPanel panel = new JPanel();
		// There is no layout manager, so every child must get an explicit size and location, and
		// the panel's size comes only from nullDimension.
		panel.setLayout(null);
		panel.setPreferredSize(nullDimension);
		
		if ( showHeader ) {
			JLabel lblSchedulerSettings = new JLabel("<html><b>" + LocalizedManager.getInstance().getMessage("LBL_SCHEDULER_SETTINGS") + "</b></html>", SwingConstants.LEFT);
			lblSchedulerSettings.setSize( lblSchedulerSettings.getPreferredSize() );
			lblSchedulerSettings.setLocation(0, 0);
			panel.add( lblSchedulerSettings );
		}
		int chkHeight = 0;
		int chkGap = 18;
		// Without a header the column moves up 20 px: Sunday lands at 0 + 18 - 20 = -2, then 16,
		// 34 and so on to Saturday at 106; with a header it runs 18 to 126.
		int initialGap = showHeader ? 0 : 20;
		selDaySunday.setSize(selDaySunday.getPreferredSize());		
		// The assignment inside the argument advances chkHeight, so each later box sits one 18 px
		// gap lower.
		selDaySunday.setLocation( 0, chkHeight = chkHeight + chkGap - initialGap );
		selDayMonday.setSize(selDayMonday.getPreferredSize() );
		selDayMonday.setLocation( 0, chkHeight = chkHeight + chkGap );
		selDayTuesday.setSize(selDayTuesday.getPreferredSize());		
		selDayTuesday.setLocation( 0, chkHeight = chkHeight + chkGap );
		selDayWednesday.setSize(selDayWednesday.getPreferredSize());
		selDayWednesday.setLocation( 0, chkHeight = chkHeight + chkGap );
		selDayThursday.setSize(selDayThursday.getPreferredSize());
		selDayThursday.setLocation( 0, chkHeight = chkHeight + chkGap );
		selDayFriday.setSize(selDayFriday.getPreferredSize() );
		selDayFriday.setLocation( 0, chkHeight = chkHeight + chkGap );
		selDaySaturday.setSize( selDaySaturday.getPreferredSize() );		
		selDaySaturday.setLocation( 0, chkHeight = chkHeight + chkGap );		
		panel.add( selDaySunday );
		panel.add( selDayMonday );
		panel.add( selDayTuesday);
		panel.add( selDayWednesday);
		panel.add( selDayThursday);
		panel.add( selDayFriday );
		panel.add( selDaySaturday );

		int verticalPoint = showHeader ? 5 : 0;
		int horizontalPoint = 140;
		JLabel lblChooseDayOfWeek = new JLabel("<html>" + LocalizedManager.getInstance().getMessage("LBL_CHOOSE_WEEKDAY") + "</html>" );		
		lblChooseDayOfWeek.setBounds(horizontalPoint,verticalPoint, 190,75);
		
		// The time caption sits at y 90 with a header or 55 without, and the combo row goes 45
		// lower (135 or 100), with the Hour and Min. captions 20 px above it.
		verticalPoint = showHeader ? 90 : 55;
		JLabel lblOnTime = new JLabel("<html><u><b>" + LocalizedManager.getInstance().getMessage("LBL_TIME_OF_DAY") + ":</b></u></html>");
		lblOnTime.setBounds(horizontalPoint, verticalPoint, 140, 25);
		
		String hour[] = getHours();
		String minutes[] = getMinutes();
		
		// Hour
		verticalPoint +=45;
		JLabel lblHr = new JLabel("Hour");
		lblHr.setBounds(horizontalPoint, verticalPoint - 20, 45, 20);
		// The cast requires a DefaultComboBoxModel on the combo box; any other model throws
		// ClassCastException here.
		for( int i = 0; i < hour.length; i++ )
			((DefaultComboBoxModel<String>)selDayOfWeekHour.getModel()).addElement( hour[i] );
		selDayOfWeekHour.setBounds(horizontalPoint, verticalPoint, 75, 20);
		
		// Minute
		JLabel lblMin = new JLabel("Min.");
		lblMin.setBounds(horizontalPoint + 90, verticalPoint - 20, 45, 20);
		for( int i = 0; i < minutes.length; i++ )
			((DefaultComboBoxModel<String>)selDayOfWeekMinute.getModel()).addElement( minutes[i] );
		// The minute box sits 90 px right of the hour box, at x 230, beside the 75 px-wide hour
		// box.
		selDayOfWeekMinute.setBounds(horizontalPoint + 90, verticalPoint, 75, 20);
		
		panel.add(lblChooseDayOfWeek );
		panel.add(selDayOfWeekHour);
		panel.add(selDayOfWeekMinute);
		panel.add(lblOnTime);
		panel.add(lblHr);
		panel.add(lblMin);
		
		return panel;
	}
	
}
