package com.zenrozo.ntaxi.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("FormaPagamento")
public class FormaPagamento extends ParseObject{
	public FormaPagamento(){
		
	}
	
	public FormaPagamento(String nome){
		setNome(nome);
	}
	
	public void setNome(String nome) {
		this.put("nome", nome);
	}

	public String getNome() {
		return getString("nome");
	}
	
	@Override
	public boolean equals(Object o) {
		// Two payment forms are equal when their Parse object ids match. The name is not compared;
		// one not saved yet (no id) equals only itself.
		if ((o instanceof FormaPagamento))
			return o == this || getObjectId() != null && getObjectId().equals(((FormaPagamento) o).getObjectId());
		else
			return false;
	}
}
