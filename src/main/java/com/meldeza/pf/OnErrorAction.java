package com.meldeza.pf;

/**
 * Says how a failure is handled, from the strictest action to none.
 */
public enum OnErrorAction
{
	/**
	 * Сообщить о сбое и завершить работу
	 */
	Abort,
	
	/**
	 * Логировать событие и продолжить работу
	 */
	OnlyReport, 
	
	/**
	 * Игнорировать событие
	 */
	Nothing;
}
