package com.raldavex.moneywise.accounts;

import java.util.Date;

/**
 * Class to hold account data
 */
public class AccountDO
{
	/**
	 * Holds one account's data; balance and pendingBalance are changed in place by the add and set
	 * methods.
	 */
	private int id;
	private String name;
	private float ingoingBalance;
	/**
	 * Date from which ingoingBalance applies.
	 */
	private Date ingoingBalanceDate;
	private float balance;
	private String comment;
	/**
	 * Balance with all transactions included, as against balance.
	 */
	private float pendingBalance;
	private boolean isDefaultCleared;
	private boolean includeInTotalBalance;
	
	/**
	 * Constructor if not using DB to load data and the id is known.
	 * @param id		Id of account in DB
	 * @param name		Account name
	 * @param ingoingBalance	Starting balance of account before any transactions.
	 * @param balance	Latest balance for the account
	 * @param pendingBalance Latest balance for the account when all transactions are included.
	 * @param isDefaultCleared	true if transactions are, by default, cleared when they are added for the first time
	 * @param includeInTotalBalance	true if the balance of this account is included in the total balance.
	 */
	public AccountDO(int id, String name, float ingoingBalance, Date ingoingBalanceDate, float balance, String comment, float pendingBalance, boolean isDefaultCleared, boolean includeInTotalBalance)
	{
		this.id = id;
		this.name = name;
		this.ingoingBalance = ingoingBalance;
		this.ingoingBalanceDate = ingoingBalanceDate;
		this.balance = balance;
		this.comment = comment;
		this.pendingBalance = pendingBalance;
		this.isDefaultCleared = isDefaultCleared;
		this.includeInTotalBalance = includeInTotalBalance;
	}
	
	/**
	 * Constructor if not using DB to load data. However any data can be added when using this constructor.
	 * @param name		Account name
	 * @param ingoingBalance	Starting balance of account before any transactions.
	 * @param ingoingBalanceDate	Date from when the ingoing balance is valid
	 * @param comment	Comment for the account
	 * @param isDefaultCleared	true if transactions are, by default, cleared when they are added for the first time
	 * @param includeInTotalBalance	true if the balance of this account is included in the total balance.
	 */
	public AccountDO(String name, float ingoingBalance, Date ingoingBalanceDate, String comment, boolean isDefaultCleared, boolean includeInTotalBalance)
	{
		this.name = name;
		this.ingoingBalance = ingoingBalance;
		this.ingoingBalanceDate = ingoingBalanceDate;
		this.comment = comment;
		this.isDefaultCleared = isDefaultCleared;
		this.includeInTotalBalance = includeInTotalBalance;
	}

	/**
	 * Adds the given amount to the balance.
	 * @param amount
	 */
	public void addToBalance(float amount)
	{
		this.balance += amount;
	}
	
	/**
	 * The balance can be set to any value
	 * @param balance
	 */
	public void setBalance(float balance)
	{
		this.balance = balance;
	}
	
	/**
	 * Adds the given amount to the pending balance.
	 * @param amount
	 */
	public void addToPendingBalance(float amount)
	{
		this.pendingBalance += amount;
	}
	
	/**
	 * The pending balance can be set to any value
	 * @param pendingBalance
	 */
	public void setPendingBalance(float pendingBalance)
	{
		this.pendingBalance = pendingBalance;
	}

	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public float getIngoingBalance()
	{
		return ingoingBalance;
	}

	public Date getIngoingBalanceDate()
	{
		return ingoingBalanceDate;
	}

	public float getBalance()
	{
		return balance;
	}

	public String getComment()
	{
		return comment;
	}

	public float getPendingBalance()
	{
		return pendingBalance;
	}

	public boolean isDefaultCleared()
	{
		return isDefaultCleared;
	}

	public boolean includeInTotalBalance()
	{
		return includeInTotalBalance;
	}
}
