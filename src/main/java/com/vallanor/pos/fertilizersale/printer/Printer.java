/*
 * Contract for a printer that can print and discover devices.
 */
package com.vallanor.pos.fertilizersale.printer;

public interface Printer 
{
	 public void print();
	 public void discover();
}
